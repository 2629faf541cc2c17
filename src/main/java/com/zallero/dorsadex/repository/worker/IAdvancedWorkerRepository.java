/*
 * Repository contract over workers with two criteria-driven queries: one returns worker statistics
 * rows and the other returns their count.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.worker.model.Worker;
import java.util.List;

public interface IAdvancedWorkerRepository extends IGenericRepository<Worker, Long> {

    List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria);

    int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria);
}
