package com.zallero.repository.audit.custom;

import com.zallero.audit.custom.AuditTypeEnum;

/**
 * An entity whose changes are written to the audit log.
 */
public interface Auditable {

    /**
     * The id the audit records of the entity are kept under.
     */
    String getAuditEntityId();

    /**
     * The kind of audit record written for this entity.
     */
    AuditTypeEnum getAuditType();

    /**
     * The audited content of the entity as JSON.
     */
    String getAuditData();
}
