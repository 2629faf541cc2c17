package com.zallero.dorsadex.repository.audit;

import com.zallero.audit.custom.AuditData;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;

import java.util.List;

/**
 * Criteria queries over the entity class passed in, not only over audit data.
 */
public interface IRevisionRepository extends IGenericRepository<AuditData, Long> {

    /**
     * The number of entities of the class that match the criteria.
     */
    int getCountByCriteria(Class<?> clazz, SimpleCriteriaBuilder criteria);

    /**
     * The entities of the class that match the criteria, in its order and range.
     */
    @SuppressWarnings("rawtypes")
    List getByCriteria(Class<?> clazz, SimpleCriteriaBuilder criteria);
}
