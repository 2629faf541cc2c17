/*
 * Persists one permission under an enum name that is unique across rows, so each name exists at
 * most once; roles and users link to these rows through their join tables.
 */
package com.zallero.account.model;

import com.zallero.account.model.enums.PermissionName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Permission {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant's text, so renaming a PermissionName constant leaves existing rows no
     * longer matching it.
     */
    @Enumerated(EnumType.STRING)
    @Column(unique = true)
    private PermissionName name;

    public PermissionName getName() {
        return name;
    }

    public void setName(PermissionName name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
