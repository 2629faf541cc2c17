package com.zallero.dorsadex.repository.mes;

import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;

import java.util.List;
import java.util.Map;

/**
 * Workforce queries by run, by distribution rule and by crowd criteria.
 */
public interface IWorkforceRepository extends IGenericRepository<Workforce, Long> {

    /**
     * The workforce of each run's description by run id; runs without one are left out.
     */
    Map<Long, Workforce> getByRunIds(Long[] runIds);

    /**
     * The workforces with a distribution rule used by active runs of the environment.
     */
    List<Workforce> getDistributableWorkforces(boolean sandbox);

    /**
     * Ids of the workforces having a crowd whose id meets every expression (matchAll) or any of
     * them.
     */
    List<Long> getWorkforceIdsForCrowdCriteria(List<Expression> expressions, boolean matchAll);
}
