/*
 * User entity service covering lookups, session logs, account locking and disabling, notification
 * recipients and permission names.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.User;
import com.zallero.account.model.UserSessionLog;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.IBaseService;
import com.zallero.dorsadex.repository.interceptor.ICurrentUserProvider;

import java.util.Date;
import java.util.List;

public interface IUserService extends IBaseService<User, Long>{

    User getByUsername(String username);

    /**
     * Loads the user together with groups, roles and permissions in one lookup.
     */
    User getByUsernameWithUserGroupsRolesAndPermissions(String username);

    /**
     * The session log is created by this call, and updateSessionLog later updates it by username.
     */
    void createSessionLog(UserSessionLog sessionLog);

    void updateSessionLog(String username);

    /**
     * Sets the ICurrentUserProvider the service consults for the current user.
     */
    void setCurrentUserProvider(ICurrentUserProvider currentUserProvider);

    Object getPreferenceValue(String username, String parameter);

    Date getLastSessionEndDate(String username);

    List<String> getUserEmailsForRunCompletionNotification();

    List<User> findUsersForAccountBalanceNotification();

    void disableUser(String username);

    User updateAuthenticatedUser(User forUpdate, String newPassword);

    /**
     * Temporary and permanent locking are separate operations on a username.
     */
    void temporarilyLockUser(String username);

    void permanentlyLockUser(String username);

    List<User> getActiveUsers();

    /**
     * Returns temporarily disabled users whose failed login happened before the given time.
     */
    List<User> getTemporarilyDisabledUsersThatFailedToLoginBeforeTime(Date someTime);

    List<String> getPermissionsByUsername(String username);

    /**
     * Runs the caller's criteria against users.
     */
    List<User> getUsersByCriteria(SimpleCriteriaBuilder simpleCriteriaBuilder);
}
