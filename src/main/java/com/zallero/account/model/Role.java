/*
 * Persists a named role that bundles permissions through the Role_Permission join table; users and
 * user groups link to roles through their own join tables.
 */
package com.zallero.account.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

@Entity
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * This is the owning side, so changes to this set are what get written to Role_Permission. JPA
     * loads a many-to-many lazily by default, so permissions are read on first access inside an
     * open session.
     */
    @ManyToMany
    @JoinTable(name = "Role_Permission")
    private Set<Permission> permissions = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
