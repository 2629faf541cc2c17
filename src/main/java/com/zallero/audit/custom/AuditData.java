/*
 * Persists one audit record with plain accessors. The type and action are stored by constant name,
 * and the content goes in a LONGTEXT column. Nothing is filled automatically, so callers set the
 * creation date, revision and author id. AuditTypeEnum.getJsonType gives the map type the content
 * is parsed into.
 */
package com.zallero.audit.custom;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One audit record: who did what to which entity, with the entity's content as JSON.
 */
@Entity
public class AuditData {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Kept as text, so the audited entity's id is stored in string form whatever its own type.
     */
    private String entityId;

    /**
     * Stored as constant names, so renaming a constant of either enum leaves older rows unreadable
     * as that value.
     */
    @Enumerated(EnumType.STRING)
    private AuditTypeEnum type;

    @Enumerated(EnumType.STRING)
    private AuditActionEnum action;

    /**
     * LONGTEXT holds large JSON documents beyond the default varchar length.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String data;

    private String authenticationId;

    private Long revision;

    private Date creationDate;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public AuditTypeEnum getType() {
        return type;
    }

    public void setType(AuditTypeEnum type) {
        this.type = type;
    }

    public AuditActionEnum getAction() {
        return action;
    }

    public void setAction(AuditActionEnum action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }

    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    public Long getRevision() {
        return revision;
    }

    public void setRevision(Long revision) {
        this.revision = revision;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
