/*
 * Repository contract over worker qualifications with two criteria-driven queries: one returns
 * worker statistics rows and the other returns how many there are.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.worker.model.WorkerQualification;
import java.util.List;

public interface IAdvancedQualificationWorkerRepository extends IGenericRepository<WorkerQualification, Long> {

    List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria);

    int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria);
}
