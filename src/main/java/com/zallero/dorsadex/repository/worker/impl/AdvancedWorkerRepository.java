/*
 * Per-worker activity statistics where criteria are written against Worker properties by default
 * ("w") or against daily activity ("l"), joined on the native worker id. The list reuses
 * WorkerDayActivityRepository.statistics for grouping, paging and rank, then adds display name and
 * country. The count uses the same join and condition, so it gives the number of distinct workers
 * the unpaged list holds.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IAdvancedWorkerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.worker.model.Worker;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class AdvancedWorkerRepository extends GenericRepository<Worker, Long> implements IAdvancedWorkerRepository {

    /**
     * Criteria name the worker "w" (its properties by default) and its daily activity "l".
     */
    private static final String FROM = " from WorkerDayActivity l, Worker w where w.nativeWorkerId = l.nativeWorkerId";

    private static HqlCriteria where(SimpleCriteriaBuilder criteria) {
        // Without the rename, "question_type" would resolve to "w.question_type", a Worker
        // property.
        return HqlCriteria.forAlias("w").alias("l").rename("question_type", "l.questionType.id").with(criteria);
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria) {
        List<BaseWorkerStatistics> result = WorkerDayActivityRepository.statistics(getSession(), "w.nativeWorkerId",
                FROM, where(criteria), criteria, BaseWorkerStatistics::new);
        WorkerDayActivityRepository.fillWorkerDetails(getSession(), result);
        return result;
    }

    @Override
    public int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
        return WorkerDayActivityRepository.count(getSession(), FROM, where(criteria));
    }
}
