/*
 * Counts what depends on a field schema: its answers, its runs that are not in a deleted status,
 * and the non-deleted work settings whose questions preview it. Each count is a single aggregate
 * query keyed by the schema id and runs in a read-only transaction.
 */
package com.zallero.dorsadex.repository.answer.impl;

import com.zallero.dorsadex.repository.answer.IFieldSchemaRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.RunStatusEnum;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FieldSchemaRepository extends GenericRepository<FieldSchema, Long> implements IFieldSchemaRepository {

    @Override
    @Transactional(readOnly = true)
    public Long getDependentAnswerCount(FieldSchema fieldSchema) {
        return getSession().createQuery("select count(a.id) from FieldSchema f join f.answers a where f.id = :id", Long.class)
                .setParameter("id", fieldSchema.getId())
                .uniqueResult();
    }

    @Override
    @Transactional(readOnly = true)
    public Long getDependentRunCount(FieldSchema fieldSchema) {
        // A run with a null status is counted as live. "not in" alone would drop it, because a
        // comparison with null is never true.
        return getSession().createQuery("select count(r.id) from Run r where r.fieldSchema.id = :id"
                + " and (r.status is null or r.status not in (:deleted))", Long.class)
                .setParameter("id", fieldSchema.getId())
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .uniqueResult();
    }

    @Override
    @Transactional(readOnly = true)
    public Long getDependentUseCaseCount(FieldSchema fieldSchema) {
        // "distinct" keeps a work setting with several previewing questions from being counted
        // more than once.
        return getSession().createQuery("select count(distinct ws.id) from Question q join q.workSetting ws"
                + " where q.workSpacePreviewScheme.id = :id and ws.deleted = false", Long.class)
                .setParameter("id", fieldSchema.getId())
                .uniqueResult();
    }
}
