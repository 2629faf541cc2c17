package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.User;
import com.zallero.repository.IGenericRepository;

import java.util.List;

/**
 * Users; deleting one also clears its group links and logs.
 */
public interface IUserRepository extends IGenericRepository<User, Long> {

    /**
     * Users that keep addresses for account balance mails.
     */
    List<User> findUsersForAccountBalanceNotification();
}
