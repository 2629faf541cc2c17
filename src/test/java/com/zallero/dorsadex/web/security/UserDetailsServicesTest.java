/*
 * Integration tests of sign-in and user lifecycle against the whole application context. Users are
 * created through the user service, either directly or as externally authenticated users with
 * roles and external groups. Sign-in is checked by pairing the qualified user details service with
 * the application's password encoder in a hand-built DAO provider. Other tests delete users who
 * are still referenced by session logs, feedback reads, filters or data stores, and check that
 * those objects keep pointing at the user. Another test checks that table state copies to a new
 * key. Names carry a random suffix, so repeated runs do not collide in the shared database.
 */
package com.zallero.dorsadex.web.security;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsadex.service.filter.FilterFactory;
import com.zallero.account.model.Filter;
import com.zallero.account.model.Role;
import com.zallero.account.model.User;
import com.zallero.account.model.UserGroup;
import com.zallero.account.model.UserSessionLog;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.account.model.enums.UserGroupStatus;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.service.account.IRoleService;
import com.zallero.requester.service.account.ITableStateService;
import com.zallero.requester.service.account.IUserGroupService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.requester.service.worker.IWorkerFeedbackService;
import com.zallero.worker.model.WorkerFeedback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class UserDetailsServicesTest {

    /**
     * The qualified service is the one sign-in uses; the disabled-user test shows that it refuses
     * disabled users, while the internal service below still loads them.
     */
    @Autowired
    @Qualifier("userDetailsService")
    private UserDetailsService userDetailsService;

    @Autowired
    private InternalUserDetailsService internalUserDetailsService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private IUserService userService;

    @Autowired
    private IRoleService roleService;

    @Autowired
    private IUserGroupService userGroupService;

    @Autowired
    private ITableStateService tableStateService;

    @Autowired
    private FilterFactory filterFactory;

    @Autowired
    private IFilterService filterService;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private IWorkerFeedbackService workerFeedbackService;

    @Test
    public void externallyAuthenticatedUserSignsInWithOwnAndGroupRoles() {
        // Eight characters of a UUID are enough to keep role, group and user names unique across
        // runs.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Role admin = role("ADMIN_" + suffix);
        Role viewer = role("VIEWER_" + suffix);
        UserGroup group = new UserGroup();
        group.setName("Viewers " + suffix);
        // The user's groups are matched through this external name, both when the group is looked
        // up in externalUser and by findActiveByExternalGroupNames.
        group.setExternalGroupName("cn=viewers-" + suffix);
        group.setStatus(UserGroupStatus.ACTIVE);
        group.getRoles().add(viewer);
        userGroupService.save(group);
        String username = "ext-" + suffix;
        String colleague = "ext2-" + suffix;

        // first sign-in creates the user, the next one updates it with the new password
        userService.updateAuthenticatedUser(externalUser(username, admin, group.getExternalGroupName()), "first");
        userService.updateAuthenticatedUser(externalUser(colleague, admin, group.getExternalGroupName()), "other");
        userService.updateAuthenticatedUser(externalUser(username, admin, group.getExternalGroupName()), "second");

        // The external name resolves to exactly one active group.
        assertEquals(1, userGroupService.findActiveByExternalGroupNames(
                Collections.singleton(group.getExternalGroupName())).size());
        // Both signed-in users became members of the group; calling again for the same username
        // did not add a second member.
        assertEquals(new HashSet<>(Arrays.asList(username, colleague)), userGroupService.getByName(group.getName())
                .getUsers().stream().map(User::getUsername).collect(Collectors.toSet()));

        // The provider is wired by hand so that the check uses the same user lookup and encoder as
        // sign-in, through Spring Security's standard DAO flow of loading the user and matching
        // the encoded password.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        Authentication authentication = provider.authenticate(new UsernamePasswordAuthenticationToken(username, "second"));
        // Authorities are the role names with the ROLE_ prefix: the user's own ADMIN role joined
        // with the VIEWER role the group grants, for example ROLE_ADMIN_1a2b3c4d and
        // ROLE_VIEWER_1a2b3c4d.
        Set<String> expected = new HashSet<>(Arrays.asList("ROLE_ADMIN_" + suffix, "ROLE_VIEWER_" + suffix));
        assertEquals(expected, names(authentication.getAuthorities()));
        // The internal service builds the same authority set as sign-in does.
        assertEquals(expected, names(internalUserDetailsService.loadUserByUsername(username).getAuthorities()));
        assertEquals(expected, names(provider.authenticate(
                new UsernamePasswordAuthenticationToken(colleague, "other")).getAuthorities()));
        // The password from the first sign-in no longer works, which shows the repeat call
        // replaced it.
        assertRefused(provider, username, "first", BadCredentialsException.class);

        // a member with no runs who has signed in and read a worker's feedback is deleted and leaves the group
        UserSessionLog sessionLog = new UserSessionLog();
        sessionLog.setUser(userService.getByUsername(colleague));
        sessionLog.setSessionId("session-" + suffix);
        sessionLog.setStartDate(new Date());
        userService.createSessionLog(sessionLog);
        WorkerFeedback feedback = new WorkerFeedback();
        feedback.setSubject("Thanks " + suffix);
        Long feedbackId = workerFeedbackService.save(feedback).getId();
        workerFeedbackService.hasReadBy(userService.getByUsername(colleague).getId(), feedbackId);
        // delete reports success despite those references; afterwards only the first user is still
        // a group member.
        assertTrue(userService.delete(userService.getByUsername(colleague).getId()));
        assertEquals(Collections.singleton(username), userGroupService.getByName(group.getName())
                .getUsers().stream().map(User::getUsername).collect(Collectors.toSet()));
        // The feedback the deleted user read is still there.
        assertEquals("Thanks " + suffix, workerFeedbackService.getById(feedbackId).getSubject());
    }

    @Test
    public void filterOwnerAndDataStoreCreatorAreDeletedAndTheirFilterAndDataStoreStay() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        User owner = activeUser("owner-" + suffix);
        User creator = activeUser("creator-" + suffix);
        // The filter is created for the owner's username, so the saved filter refers to that user.
        Filter filter = filterFactory.createFilter(FilterTypeEnum.Campaign, owner.getUsername());
        filter.setName("Mine " + suffix);
        Long filterId = filterService.save(filter).getId();
        String dataStore = "kept_" + suffix;
        // The data store is built from a small two-line text input, and its audit context names
        // the creator, so the creator becomes the data store's createdBy user.
        dataStoreService.createDataStoreFromFile(ExternalDataStoreContextDTO.newBuilder().dataStoreName(dataStore)
                .externalDataStoreType(ExternalDataStoreType.COMMON)
                .fileResource(new ByteArrayInputStream("code\nEUR\n".getBytes(StandardCharsets.UTF_8)))
                .auditContext(new DataStoreAuditContext(creator.getUsername(), "import")).build());

        // Both deletes report success even though a filter and a data store still refer to these
        // users.
        assertTrue(userService.delete(owner.getId()));
        assertTrue(userService.delete(creator.getId()));

        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        // A deleted user is refused with BadCredentialsException, not DisabledException, although
        // "secret" is the right password.
        assertRefused(provider, owner.getUsername(), "secret", BadCredentialsException.class);
        assertRefused(provider, creator.getUsername(), "secret", BadCredentialsException.class);
        // The referencing rows stay and still point at the users, who are now marked DELETED; the
        // second argument names the association that is loaded eagerly.
        assertEquals(UserStatus.DELETED, filterService.getByIdEager(filterId, "user").getUser().getStatus());
        assertEquals(UserStatus.DELETED, dataStoreService.getByName(dataStore, "createdBy").getCreatedBy().getStatus());
    }

    @Test
    public void disabledAndUnknownUsersAreRefusedWhileTheInternalServiceStillLoadsDisabledOnes() {
        User user = new User();
        user.setUsername("disabled-" + UUID.randomUUID());
        user.setPassword(passwordEncoder.encode("secret"));
        user.setStatus(UserStatus.ACTIVE);
        userService.save(user);
        // The user is saved active and then disabled by username, so the check below sees only the
        // disabled state.
        userService.disableUser(user.getUsername());

        // The sign-in service refuses the user with DisabledException, while the internal service
        // returns the user.
        assertNotLoaded(userDetailsService, user.getUsername(), DisabledException.class);
        assertEquals(user.getUsername(), internalUserDetailsService.loadUserByUsername(user.getUsername()).getUsername());
        // An unknown name makes the internal service throw UsernameNotFoundException rather than
        // return null.
        assertNotLoaded(internalUserDetailsService, "nobody-" + UUID.randomUUID(), UsernameNotFoundException.class);
    }

    @Test
    public void tableStateCopiesUnderTheNewKeyAndKeepsTheOriginal() {
        User user = new User();
        user.setUsername("tables-" + UUID.randomUUID());
        user.setStatus(UserStatus.ACTIVE);
        userService.save(user);
        // Table state is stored per user under a full key; here the key is prefix "grid_", id "A"
        // and suffix "_sort".
        tableStateService.saveSortOrder(user.getUsername(), "grid_A_sort", "title asc");

        // Copying with prefix "grid_" from "A" to "B" turns grid_A_sort into grid_B_sort, as the
        // next assertion reads.
        tableStateService.copyTableState(user.getUsername(), "grid_", "A", "B");

        assertEquals("title asc", tableStateService.getSortOrder(user.getUsername(), "grid_B_sort"));
        // The copy leaves the source key and its value in place.
        assertEquals("title asc", tableStateService.getSortOrder(user.getUsername(), "grid_A_sort"));
    }

    /**
     * Every user made here has the encoded password "secret" and ACTIVE status; the saved instance
     * is returned so its id can be used for delete.
     */
    private User activeUser(String username) {
        User user = new User();
        user.setUsername(username);
        user.setPassword(passwordEncoder.encode("secret"));
        user.setStatus(UserStatus.ACTIVE);
        return userService.save(user);
    }

    private Role role(String name) {
        Role role = new Role();
        role.setName(name);
        return roleService.save(role);
    }

    /**
     * Builds a user that is not saved, for updateAuthenticatedUser: it has one role of its own and
     * the active groups found by the external group name.
     */
    private User externalUser(String username, Role role, String externalGroupName) {
        User user = new User();
        user.setUsername(username);
        user.setEmail(username + "@localhost");
        user.getRoles().add(role);
        user.setUserGroups(new HashSet<>(userGroupService.findActiveByExternalGroupNames(Collections.singleton(externalGroupName))));
        return user;
    }

    /**
     * fail throws an AssertionError, which is not an AuthenticationException, so a sign-in that
     * succeeds escapes the catch and fails the test.
     */
    private static void assertRefused(DaoAuthenticationProvider provider, String username, String password,
            Class<? extends AuthenticationException> expected) {
        try {
            provider.authenticate(new UsernamePasswordAuthenticationToken(username, password));
            fail(username + " must not sign in");
        } catch (AuthenticationException e) {
            // The exception class must match exactly; a subclass of the expected class fails this
            // assertion.
            assertEquals(expected, e.getClass());
        }
    }

    /**
     * Same pattern as assertRefused, but it calls the details service directly with no password
     * check.
     */
    private static void assertNotLoaded(UserDetailsService service, String username,
            Class<? extends AuthenticationException> expected) {
        try {
            service.loadUserByUsername(username);
            fail(username + " must not load");
        } catch (AuthenticationException e) {
            assertEquals(expected, e.getClass());
        }
    }

    /**
     * Collecting the names into a set makes comparisons ignore the order of authorities and any
     * duplicates.
     */
    private static Set<String> names(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet());
    }
}
