/*
 * Reads workforces in three ways: through the run descriptions that point at them, through active
 * runs of one environment whose workforce has a distribution rule, and through crowd criteria
 * combined as an intersection or a union. The first two are single HQL queries. The third runs one
 * Criteria query per expression against the crowd id path and merges the id sets in memory.
 */
package com.zallero.dorsadex.repository.mes.impl;

import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.repository.mes.IWorkforceRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class WorkforceRepository extends GenericRepository<Workforce, Long> implements IWorkforceRepository {

    /**
     * Property path from a workforce through its data to the crowd id. Each crowd expression is
     * re-aimed at this path.
     */
    private static final String CROWD_ID_PATH = "data.crowd.id";

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Workforce> getByRunIds(Long[] runIds) {
        Map<Long, Workforce> result = new HashMap<>();
        if (runIds == null || runIds.length == 0) {
            return result;
        }
        // Inner joins leave out runs that lack a description or a workforce, so those ids are
        // absent from the map rather than mapped to null.
        List<Object[]> rows = getSession().createQuery("select r.id, w from Run r join r.description d join d.workforce w"
                + " where r.id in (:runIds)", Object[].class)
                .setParameterList("runIds", Arrays.asList(runIds))
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (Workforce) row[1]);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Workforce> getDistributableWorkforces(boolean sandbox) {
        // distinct is needed because many active runs can share one workforce.
        return getSession().createQuery("select distinct w from Run r join r.description d join d.workforce w"
                + " where w.distributionRule is not null and r.sandboxInd = :sandbox and r.status in (:statuses)", Workforce.class)
                .setParameter("sandbox", sandbox)
                .setParameterList("statuses", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Long> getWorkforceIdsForCrowdCriteria(List<Expression> expressions, boolean matchAll) {
        // Stays null until the first expression is handled, so the first id set seeds the result
        // in both modes. With no expressions the method returns an empty list.
        Set<Long> result = null;
        for (Expression expression : expressions) {
            // Only the type and value are copied, so the caller's property name is ignored and the
            // caller's expression is left unchanged.
            Expression crowdExpression = Expression.forName(CROWD_ID_PATH);
            crowdExpression.setType(expression.getType());
            crowdExpression.setValue(expression.getValue());
            Criteria criteria = buildCriteria(SimpleCriteriaBuilder.getInstance().add(crowdExpression), true);
            criteria.setProjection(Projections.distinct(Projections.id()));
            // LinkedHashSet drops duplicate ids and keeps the order in which the query returned
            // them.
            Set<Long> ids = new LinkedHashSet<>((List<Long>) criteria.list());
            if (result == null) {
                result = ids;
            } else if (matchAll) {
                // For id sets {1,2,3} then {2,3,4}, matchAll leaves {2,3}; otherwise the union is
                // {1,2,3,4} in first-seen order.
                result.retainAll(ids);
            } else {
                result.addAll(ids);
            }
        }
        return result == null ? new ArrayList<Long>() : new ArrayList<>(result);
    }
}
