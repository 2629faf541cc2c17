/*
 * Writes and reads audit records for each entity, numbered by a revision that rises by one for
 * each entity type and id. The overloads that take an entity or a numeric id turn it into a string
 * id and end in the string variant, which reads the highest existing revision and saves the next
 * one. getTwoLastRevisions returns at most two records at or before a given revision, newest
 * first, so a revision can be compared with the one before it.
 */
package com.zallero.dorsadex.repository.audit.impl;

import com.zallero.audit.custom.AuditActionEnum;
import com.zallero.audit.custom.AuditData;
import com.zallero.audit.custom.AuditTypeEnum;
import com.zallero.dorsadex.repository.audit.IAuditRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.audit.custom.Auditable;

import java.util.Date;
import java.util.List;

import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AuditRepository extends GenericRepository<AuditData, Long> implements IAuditRepository {

    @Override
    @Transactional(readOnly = true)
    public List<AuditData> getTwoLastRevisions(AuditTypeEnum entityType, String entityId, Long revision) {
        // With revision 5 and stored revisions 3, 4, 5 and 6, the filter keeps 3 to 5 and the
        // result is 5 then 4; with a null revision, the result is 6 then 5.
        String hql = "from AuditData a where a.type = :type and a.entityId = :entityId"
                + (revision != null ? " and a.revision <= :revision" : "")
                + " order by a.revision desc, a.id desc";
        Query<AuditData> query = getSession().createQuery(hql, AuditData.class)
                .setParameter("type", entityType)
                .setParameter("entityId", entityId);
        if (revision != null) {
            query.setParameter("revision", revision);
        }
        // Fewer than two records come back when the entity has only one record or none.
        return query.setMaxResults(2).list();
    }

    @Override
    public AuditData create(Auditable auditable, AuditActionEnum action, String authenticationId) {
        return create(auditable.getAuditEntityId(), auditable.getAuditType(), auditable.getAuditData(), action, authenticationId);
    }

    @Override
    public AuditData create(Long entityId, AuditTypeEnum type, String data, AuditActionEnum action, String authenticationId) {
        // A null id stays null instead of becoming the text "null".
        return create(entityId == null ? null : entityId.toString(), type, data, action, authenticationId);
    }

    @Override
    public AuditData create(String entityId, AuditTypeEnum type, String data, AuditActionEnum action, String authenticationId) {
        // When the entity has no earlier record, max returns null and the new record gets revision
        // 1; for example, a maximum of 7 gives revision 8.
        Long lastRevision = getSession().createQuery("select max(a.revision) from AuditData a"
                + " where a.type = :type and a.entityId = :entityId", Long.class)
                .setParameter("type", type)
                .setParameter("entityId", entityId)
                .uniqueResult();
        AuditData auditData = new AuditData();
        auditData.setEntityId(entityId);
        auditData.setType(type);
        auditData.setData(data);
        auditData.setAction(action);
        auditData.setAuthenticationId(authenticationId);
        auditData.setRevision(lastRevision == null ? 1L : lastRevision + 1L);
        auditData.setCreationDate(new Date());
        return create(auditData);
    }
}
