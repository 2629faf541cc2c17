package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Permission;
import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.UserGroup;
import com.zallero.account.model.UserMeta;
import com.zallero.account.model.UserSessionLog;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.enums.UserLockoutType;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.dorsadex.repository.account.IPreferenceRepository;
import com.zallero.dorsadex.repository.account.IUserGroupRepository;
import com.zallero.dorsadex.repository.account.IUserRepository;
import com.zallero.dorsadex.repository.account.IUserSessionLogRepository;
import com.zallero.dorsadex.repository.interceptor.CurrentUserResolver;
import com.zallero.dorsadex.repository.interceptor.ICurrentUserProvider;
import com.zallero.dorsadex.repository.run.impl.RunRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class UserService.
 */
@Service
@Transactional
public class UserService extends BaseService<User, Long> implements IUserService {

  /**
   * Logger for this class.
   */
  private static final Logger logger = LoggerFactory.getLogger(UserService.class);

  public static final String USER_MONITOR = "monitor";

  /**
   * The repository.
   */
  @Autowired
  private IUserRepository repository;

  /**
   * User Session Log repository.
   */
  @Autowired
  private IUserSessionLogRepository userSessionLogRepository;

  /**
   * The run repository.
   */
  @Autowired
  private RunRepository runRepository;

  /**
   * Preference Service.
   */
  @Autowired
  private IPreferenceService preferenceService;

  @Autowired
  private IPreferenceRepository preferenceRepository;

  /**
   * The password encoder.
   */
  @Autowired
  private PasswordEncoder passwordEncoder;

  /**
   * User Group Repository.
   */
  @Autowired
  private IUserGroupRepository userGroupRepository;

  @Override
  public User save(final User user) {
    // The creation date is set only for new, not-yet-persisted users, so re-saving keeps the
    // original value.
    if (user.getId() == null) {
      user.setCreationDate(new Date());
    }
    return super.save(user);
  }

  @Override
  @Transactional(readOnly = true)
  public List<String> getUserEmailsForRunCompletionNotification() {
    return preferenceRepository.getUserEmailsForRunCompletionNotification();
  }

  @Override
  @Transactional(readOnly = true)
  public Object getPreferenceValue(final String userName, final String key) {
    // Both arguments are required. A username that matches no user is still passed on to the
    // preference service as null.
    if (userName == null || key == null) {
      throw new NullPointerException();
    }

    final User user = getByUsername(userName);
    final Preference preference = preferenceService.getUserPreference(user, key);
    return preference != null ? preference.getValue() : null;
  }

  @Override
  @Transactional(readOnly = true)
  public User getByUsername(final String username) {
    return repository.getByProperty("username", username, true);
  }

  @Override
  @Transactional(readOnly = true)
  public User getByUsernameWithUserGroupsRolesAndPermissions(final String username) {
    final User user = repository.getByProperty("username", username, true);

    // Reloads the user by id with roles, group roles and their permissions fetched eagerly.
    // Returns null when the username is unknown.
    if (user != null) {
      return getByIdEager(
          user.getId(),
          "roles",
          UserMeta.roles().permissions().toString(),
          "userGroups",
          UserMeta.userGroups().roles().toString(),
          UserMeta.userGroups().roles().permissions().toString());
    }

    return null;
  }

  /**
   * Creates a session log record for the given log.
   *
   * @param log the log of user session.
   */
  @Override
  public void createSessionLog(final UserSessionLog log) {
    userSessionLogRepository.create(log);
  }

  /**
   * Updates a session log record saving the time of user session.
   *
   * @param sessionId the session id.
   */
  @Override
  public void updateSessionLog(final String sessionId) {
    final UserSessionLog userSessionLog =
        userSessionLogRepository.getByProperty("sessionId", sessionId);
    // An unknown session id, or a log that was never persisted, is ignored silently.
    if (userSessionLog == null || userSessionLog.getId() == null) {
      return;
    }

    Date endDate = new Date();

    // check if both start and end dates are reversed
    if (userSessionLog.getStartDate().after(endDate)) {
      logger.error("User session time is negative!");
      endDate = userSessionLog.getStartDate();
    }

    userSessionLog.setEndDate(endDate);
    // Duration in whole seconds, truncated; e.g. 90500 ms between start and end stores 90.
    userSessionLog.setTime(
        (userSessionLog.getEndDate().getTime() - userSessionLog.getStartDate().getTime()) / 1000L);
    userSessionLogRepository.merge(userSessionLog);
  }

  /**
   * Get last session end date for the user
   *
   * @param userName user name
   * @return date
   */
  @Override
  public Date getLastSessionEndDate(final String userName) {
    return this.userSessionLogRepository.getLastSessionEndDate(this.getByUsername(userName));
  }

  @Override
  public void setCurrentUserProvider(final ICurrentUserProvider provider) {
    // Sets the provider on the static CurrentUserResolver, so the change is global rather than
    // scoped to this service instance.
    CurrentUserResolver.setProvider(provider);
  }

  @Override
  protected IGenericRepository<User, Long> getRepository() {
    return (IGenericRepository) repository;
  }

  @Override
  @Transactional
  public boolean delete(final Long id) {
    // Roles are fetched eagerly before deleting, so they are loaded when the user is soft-deleted
    // and saved again.
    final User user = getByIdEager(id, UserMeta.roles().toString());
    return delete(user);
  }

  @Override
  public boolean delete(final User user) {
    boolean result;
    // Users the run repository reports as needing soft deletion are kept as DELETED rows under a
    // renamed username, which frees the original name for reuse. All other users are removed
    // through the base service.
    if (runRepository.isUserShouldBeSoftDeleted(user.getId())) {
      user.setStatus(UserStatus.DELETED);
      user.setUsername(getUserNameForDelete(user.getUsername()));
      save(user);
      result = true;
    } else {
      result = super.delete(user);
    }

    return result;
  }

  @Override
  public boolean delete(final Collection<User> users) {
    boolean result = false;

    for (final User user : users) {
      // Uses a non-short-circuit OR so every user is still deleted after one returns true. The
      // result is true if at least one delete succeeded, and false for an empty collection.
      result |= delete(user);
    }

    return result;
  }

  @Override
  public List<User> findUsersForAccountBalanceNotification() {
    return repository.findUsersForAccountBalanceNotification();
  }

  @Override
  public void disableUser(final String username) {
    final User user = getByUsername(username);

    if (user != null) {
      user.setStatus(UserStatus.DISABLED);
      save(user);
    }
  }

  /**
   * Update-persist the user authenticated by LDAP (or other external mechanism) as follows: -if the
   * user exists, update its attributes from LDAP -if the user does not exist, create it WARNING! -
   * the password is updated only if the existing password does not match the given one NOTE - the
   * roles are updated only if they do not match the ones coming from LDAP, in order to allow
   * admins to configure/extend the user roles.
   *
   * @param authenticatedUser - the user containing user specific attributes from LDAP
   * @param password - it is used in case we need to create or update the user password
   * @return the updated-persisted user
   */
  @Override
  public User updateAuthenticatedUser(final User authenticatedUser, final String password) {
    User existingUser = getByUsername(authenticatedUser.getUsername());

    if (existingUser == null) { // create
      final String encodedPassword = passwordEncoder.encode(password);
      authenticatedUser.setPassword(encodedPassword);
      logger.info("Created user '{}' using LDAP information", authenticatedUser.getUsername());
      existingUser = authenticatedUser;

    } else { // update
      existingUser.setFirstName(authenticatedUser.getFirstName());
      existingUser.setLastName(authenticatedUser.getLastName());
      existingUser.setEmail(authenticatedUser.getEmail());

      // update password if needed
      if (!passwordEncoder.matches(password, existingUser.getPassword())) {
        final String encodedPassword = passwordEncoder.encode(password);
        existingUser.setPassword(encodedPassword);
        logger.debug("Updated user '{}' password with the LDAP one", existingUser.getUsername());
      }

      // A successful external authentication always reactivates the user, clearing any DISABLED or
      // DELETED status.
      existingUser.setStatus(UserStatus.ACTIVE);

      // update roles if needed
      if (!authenticatedUser.getRoles().equals(existingUser.getRoles())) {
        existingUser.getRoles().clear();
        existingUser.getRoles().addAll(authenticatedUser.getRoles());
      }

      logger.debug("Updated user '{}' info with LDAP data", existingUser.getUsername());
    }

    // Saving must come before the group loop, because a newly created user has no id until this
    // point. The saved instance is the one added to each group.
    existingUser = save(existingUser);
    // at this point the user is properly persisted
    for (final UserGroup userGroup : authenticatedUser.getUserGroups()) {
      // Memberships are only ever added here. Groups the user already belongs to but that are
      // absent from the authenticated data are left unchanged.
      userGroup.getUsers().add(existingUser);
      userGroupRepository.merge(userGroup);
    }

    return existingUser;
  }

  @Override
  public void temporarilyLockUser(final String username) {
    lockUser(username, UserLockoutType.TIME_BASED);
  }

  @Override
  public void permanentlyLockUser(final String username) {
    lockUser(username, UserLockoutType.PERMANENT);
  }

  /**
   * Get active users only.
   *
   * @return list users
   */
  @Override
  public List<User> getActiveUsers() {
    return repository.findByProperty("status", UserStatus.ACTIVE);
  }

  /**
   * Get temporarily lockedOut users with loginLastFailureTime time-stamps BEFORE given date
   *
   * @param date - the given date
   * @return list users
   */
  @Override
  public List<User> getTemporarilyDisabledUsersThatFailedToLoginBeforeTime(final Date date) {
    // Matches users that are DISABLED with a TIME_BASED lockout and whose last failed login is
    // strictly before the given date. Permanently locked users are never returned.
    final SimpleCriteriaBuilder criteriaBuilder = new SimpleCriteriaBuilder()
        .add(SimpleCriteriaBuilder.Expression.forName("status").eq(UserStatus.DISABLED))
        .add(SimpleCriteriaBuilder.Expression.forName("lockoutType")
            .eq(UserLockoutType.TIME_BASED))
        .add(SimpleCriteriaBuilder.Expression.forName("loginLastFailureTime").lt(date));

    return repository.getByCriteria(criteriaBuilder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getPermissionsByUsername(final String username) {
    // Assumes the username exists, since the cast result is dereferenced directly. Each permission
    // is reported by the name of its enum constant.
    final Set<Permission> permissions = ((User) repository.getEager("username", username,
        new String[] {"roles", "permissions"})).getPermissions();

    final List<String> permissionNames = new ArrayList<>();
    for (final Permission permission : permissions) {
      permissionNames.add(permission.getName().name());
    }

    return permissionNames;
  }

  @Override
  @Transactional(readOnly = true)
  public List<User> getUsersByCriteria(final SimpleCriteriaBuilder simpleCriteriaBuilder) {
    return repository.getByCriteria(simpleCriteriaBuilder);
  }

  /**
   * Lock user by setting its status as disabled and the given 'lockoutType'.
   *
   * @param username - the user to lock
   * @param lockoutType - the lock type:PermanentLock/TimeBasedLock
   */
  private void lockUser(final String username, final UserLockoutType lockoutType) {

    final User user = getByUsername(username);

    if (user != null) {
      user.setStatus(UserStatus.DISABLED);
      user.setLockoutType(lockoutType);
      save(user);

    } else {
      // Unlike disableUser, which does nothing for an unknown username, locking requires the user
      // to exist.
      throw new IllegalArgumentException("User " + username + " must exist to be disabled.");
    }
  }

  /**
   * Function intended to generate username for user with runs.
   *
   * @param username - the given user name
   * @return unique name variant for the user
   */
  private String getUserNameForDelete(final String username) {
    int ordinal = 0;

    // Tries "<name>_inactive", then "<name>_inactive1", "<name>_inactive2" and so on, returning
    // the first that no user holds, e.g. "bob_inactive1" when "bob_inactive" is taken. Each
    // attempt costs one repository lookup.
    while (true) {
      String tempName = username + "_inactive";
      if (ordinal > 0) {
        tempName += Integer.toString(ordinal);
      }

      final User userWithTempName =
          repository.getByProperty("username", tempName);

      if (userWithTempName == null) {
        return tempName;
      }

      ordinal++;
    }
  }

}
