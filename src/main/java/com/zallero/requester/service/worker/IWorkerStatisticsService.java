/*
 * Declares queries for rows of worker statistics in three forms, plain, advanced and
 * advanced-qualification, each filtered through a criteria builder and paired with a matching
 * count method.
 */
package com.zallero.requester.service.worker;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.workers.BaseWorkerStatistics;

import java.util.List;

public interface IWorkerStatisticsService {
    /**
     * The overloads differ in filtering: criteria with a sandbox flag, criteria alone, or a single
     * run UUID.
     */
    List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder sc, boolean isSandbox);

    List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria);

    List<BaseWorkerStatistics> getWorkerStatistics(String runUUID);

    int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria);

    List<BaseWorkerStatistics> getAdvancedWorkerStatistics(SimpleCriteriaBuilder criteria);

    int getAdvancedWorkerStatisticsCount(SimpleCriteriaBuilder criteria);

    List<BaseWorkerStatistics> getAdvancedQualificationWorkerStatistics(SimpleCriteriaBuilder criteria);

    int getAdvancedQualificationWorkerStatisticsCount(SimpleCriteriaBuilder criteria);
}
