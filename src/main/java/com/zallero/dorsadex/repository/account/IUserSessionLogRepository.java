package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.User;
import com.zallero.account.model.UserSessionLog;
import com.zallero.repository.IGenericRepository;

import java.util.Date;

/**
 * Session logs of users; a null user has no last session end.
 */
public interface IUserSessionLogRepository extends IGenericRepository<UserSessionLog, Long> {

    /**
     * End of the user's latest ended session, or null.
     */
    Date getLastSessionEndDate(User user);
}
