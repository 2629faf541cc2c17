/*
 * Exposes the generic criteria-based count and listing for any entity class passed in, including
 * classes other than audit data, each in a read-only transaction.
 */
package com.zallero.dorsadex.repository.audit.impl;

import com.zallero.audit.custom.AuditData;
import com.zallero.dorsadex.repository.audit.IRevisionRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RevisionRepository extends GenericRepository<AuditData, Long> implements IRevisionRepository {

    @Override
    @Transactional(readOnly = true)
    public int getCountByCriteria(Class<?> clazz, SimpleCriteriaBuilder criteria) {
        // intValue narrows the count to an int, so a count beyond the int range is not kept
        // intact.
        return count(clazz, criteria).intValue();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("rawtypes")
    public List getByCriteria(Class<?> clazz, SimpleCriteriaBuilder criteria) {
        return list(clazz, criteria);
    }
}
