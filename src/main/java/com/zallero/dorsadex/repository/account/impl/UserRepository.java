package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.User;
import com.zallero.account.model.UserGroup;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.dorsadex.repository.account.IUserRepository;
import com.zallero.repository.GenericRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class UserRepository extends GenericRepository<User, Long> implements IUserRepository {

    /**
     * Takes the user out of its groups first: the groups own the join rows. The user's session
     * logs and marks of worker feedback read refer to the user, so they go with it.
     */
    @Override
    public void delete(User user) {
        // Works on the managed instance so that the group collections are loaded and the changes
        // are flushed.
        User managed = contains(user) ? user : merge(user);
        for (UserGroup group : managed.getUserGroups()) {
            group.getUsers().remove(managed);
        }
        // Both bulk deletes run before the user row is removed, so no log or read mark is left
        // pointing at it.
        getSession().createQuery("delete from UserSessionLog l where l.user.id = :userId")
                .setParameter("userId", managed.getId()).executeUpdate();
        getSession().createQuery("delete from WorkerFeedbackHasReadBy r where r.user.id = :userId")
                .setParameter("userId", managed.getId()).executeUpdate();
        super.delete(managed);
    }

    @Override
    public List<User> findUsersForAccountBalanceNotification() {
        // The id subquery lists a user once, even when it has several matching preferences.
        return getSession().createQuery("select u from User u where u.id in (select p.userId from Preference p where p.key = :key"
                + " and p.stringValue is not null and p.stringValue <> '')", User.class)
                .setParameter("key", PreferenceKeys.BALANCE_EMAILS_KEY.name()).list();
    }
}
