/*
 * Persists a login user: username, password, names, email, status, lockout data and account, plus
 * linked roles, permissions, groups and assigned filters. Roles, permissions and filters are owned
 * here through their join tables. Group membership is owned by UserGroup's users set, so
 * userGroups here mirrors it and does not write it. getScreenName builds a display name from the
 * trimmed first and last names and falls back to the username.
 */
package com.zallero.account.model;

import com.zallero.requester.model.enums.UserLockoutType;
import com.zallero.requester.model.enums.UserStatus;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Column;

@Entity
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and non-null, so a second user with the same username fails at the database when
     * inserted.
     */
    @Column(unique = true, nullable = false)
    private String username;

    private String password;

    private String firstName;

    private String lastName;

    private String email;

    @Enumerated(EnumType.STRING)
    private UserStatus status;

    @Enumerated(EnumType.STRING)
    private UserLockoutType lockoutType;

    private Date loginLastFailureTime;

    private Date creationDate;

    /**
     * Loaded on first access, which needs an open session; outside one Hibernate throws a
     * LazyInitializationException.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Account account;

    /**
     * This is the owning side of User_Role, so adding or removing a role here is what gets
     * persisted.
     */
    @ManyToMany
    @JoinTable(name = "User_Role")
    private Set<Role> roles = new HashSet<>();

    /**
     * A separate set from roles, kept in User_Permission; permissions reached through roles do not
     * appear in it.
     */
    @ManyToMany
    @JoinTable(name = "User_Permission")
    private Set<Permission> permissions = new HashSet<>();

    /**
     * UserGroup.users owns this link, so a group added only here is not saved; the user must be
     * added to that group's users set.
     */
    @ManyToMany(mappedBy = "users")
    private Set<UserGroup> userGroups = new HashSet<>();

    /**
     * This is the owning side, stored in User_Filter.
     */
    @ManyToMany
    @JoinTable(name = "User_Filter")
    private Set<Filter> assignedFilters = new HashSet<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    public UserLockoutType getLockoutType() {
        return lockoutType;
    }

    public void setLockoutType(UserLockoutType lockoutType) {
        this.lockoutType = lockoutType;
    }

    public Date getLoginLastFailureTime() {
        return loginLastFailureTime;
    }

    public void setLoginLastFailureTime(Date loginLastFailureTime) {
        this.loginLastFailureTime = loginLastFailureTime;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    public Set<Filter> getAssignedFilters() {
        return assignedFilters;
    }

    public void setAssignedFilters(Set<Filter> assignedFilters) {
        this.assignedFilters = assignedFilters;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the full name when one is known, else the username
     */
    public String getScreenName() {
        // Trace: first " Ann ", last "Lee " gives "Ann Lee"; first null, last "Lee" gives "Lee";
        // both null or blank gives the username.
        StringBuilder name = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            // The space is added only when a first name is already present, so a lone last name
            // gets no leading blank.
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        return name.length() > 0 ? name.toString() : username;
    }
}
