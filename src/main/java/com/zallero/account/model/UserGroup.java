/*
 * Persists a group of users with a name, an external group name, a status, a creation date and
 * linked roles. The group owns membership in the UserGroup_User table, which User.userGroups maps
 * back. It also owns its roles in UserGroup_Role.
 */
package com.zallero.account.model;

import com.zallero.account.model.enums.UserGroupStatus;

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

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
public class UserGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String externalGroupName;

    @Enumerated(EnumType.STRING)
    private UserGroupStatus status;

    private Date creationDate;

    /**
     * EAGER with FetchMode.SELECT loads the members as soon as a group is loaded, in a separate
     * select rather than a join, so group query rows are not multiplied by members. Loading many
     * groups this way runs one extra select per group.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "UserGroup_User")
    private Set<User> users = new HashSet<>();

    /**
     * Lazy by the JPA default for many-to-many; this side writes UserGroup_Role.
     */
    @ManyToMany
    @JoinTable(name = "UserGroup_Role")
    private Set<Role> roles = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalGroupName() {
        return externalGroupName;
    }

    public void setExternalGroupName(String externalGroupName) {
        this.externalGroupName = externalGroupName;
    }

    public UserGroupStatus getStatus() {
        return status;
    }

    public void setStatus(UserGroupStatus status) {
        this.status = status;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
