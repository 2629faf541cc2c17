package com.zallero.dorsadex.repository.audit;

import com.zallero.audit.custom.AuditActionEnum;
import com.zallero.audit.custom.AuditData;
import com.zallero.audit.custom.AuditTypeEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.audit.custom.Auditable;

import java.util.List;

/**
 * Audit records of entities, numbered by revision per type and entity id.
 */
public interface IAuditRepository extends IGenericRepository<AuditData, Long> {

    /**
     * The entity's record of the given revision (its latest one when the revision is null) and the
     * record before it, newest first.
     */
    List<AuditData> getTwoLastRevisions(AuditTypeEnum entityType, String entityId, Long revision);

    /**
     * Writes the next revision of the entity's audit log.
     */
    AuditData create(Auditable auditable, AuditActionEnum action, String authenticationId);

    /**
     * Records are keyed by type and by the entity id as text.
     */
    AuditData create(String entityId, AuditTypeEnum type, String data, AuditActionEnum action, String authenticationId);

    /**
     * A numeric id is stored as its decimal text, so 42 and "42" share one revision sequence.
     */
    AuditData create(Long entityId, AuditTypeEnum type, String data, AuditActionEnum action, String authenticationId);
}
