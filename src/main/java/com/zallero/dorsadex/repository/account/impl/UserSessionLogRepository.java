/*
 * Finds when a user's most recent logged session ended, reading the session log.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.User;
import com.zallero.account.model.UserSessionLog;
import com.zallero.dorsadex.repository.account.IUserSessionLogRepository;
import com.zallero.repository.GenericRepository;

import java.util.Date;

import org.springframework.stereotype.Repository;

@Repository
public class UserSessionLogRepository extends GenericRepository<UserSessionLog, Long> implements IUserSessionLogRepository {

    @Override
    public Date getLastSessionEndDate(User user) {
        // A null user returns null at once, with no query.
        if (user == null) {
            return null;
        }
        // max over no rows, or over rows whose end dates are all null, yields null, so callers
        // receive null for a user with no ended session.
        return getSession().createQuery("select max(l.endDate) from UserSessionLog l where l.user.id = :userId", Date.class)
                .setParameter("userId", user.getId()).uniqueResult();
    }
}
