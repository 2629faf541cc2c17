/*
 * Queries over per-day worker activity records that add up time, reward, accuracy and worker
 * counts by run, campaign or SimpleCriteriaBuilder criteria. Criteria-driven listings come paired
 * with a count method that takes the same criteria. For example, getWorkerStatistics pairs with
 * getWorkerStatisticsCount and getWorkerGoldPerformance with getWorkerGoldPerformanceCount, so a
 * caller can page one and size it with the other. Run-keyed methods take UUIDs as varargs or
 * lists. WorkerDayActivityRepository in this package answers null or empty run input with zero, an
 * empty list or an empty map without querying. switchCampaign moves all activity of a run to
 * another campaign.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.enums.TimePeriod;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.model.workers.RelativeRankStatistics;
import com.zallero.requester.model.workers.WorkerResponseStatistics;
import com.zallero.requester.model.workers.WorkerStatisticsDTO;
import com.zallero.worker.model.WorkerDayActivity;
import com.zallero.worker.model.WorkerGoldPerfomanceDTO;
import java.util.List;
import java.util.Map;

public interface IWorkerDayActivityRepository extends IGenericRepository<WorkerDayActivity, Long> {

    Double getAverageSpendingsForThePeriod(Long campaignId, TimePeriod timePeriod);

    /**
     * In WorkerDayActivityRepository this is the summed spend time divided by the summed answer
     * count, in seconds per answer.
     */
    Double getAverageTimeForRuns(String... runUUIDs);

    Double getAverageTimeForRuns(SimpleCriteriaBuilder criteria);

    /**
     * WorkerDayActivityRepository accepts only "reward", "bonus" or "liability" here and throws
     * IllegalArgumentException for any other name.
     */
    Double getTotalRunReward(String rewardProperty, String... runUUIDs);

    List<BaseWorkerStatistics> getSimpleWorkerStatistics(SimpleCriteriaBuilder criteria);

    List<String> getWorkerNativeIdsForRuns(List<String> runUUIDs);

    Map<Long, Long> countWorkersByRunIds(List<Long> runIds);

    /**
     * Keyed by each requested UUID; workers of a root run and of the steps naming it as root are
     * counted together, once each.
     */
    Map<String, Long> countWorkersForCompositeRuns(String... runUUIDs);

    Long countWorkersForRuns(SimpleCriteriaBuilder criteria);

    Double getAverageGoldAccuracyForRuns(SimpleCriteriaBuilder criteria);

    Map<String, Double> getAverageTimeForEachRun(String... runUUIDs);

    RelativeRankStatistics getCampaignBaseRelativeRankStatistics(Long campaignId);

    RelativeRankStatistics getRunBaseRelativeRankStatistics(String runUUID);

    Map<String, Long> getTotalSpentTimeForMultipleRuns(String... runUUIDs);

    long getTotalSpentTimeForRuns(SimpleCriteriaBuilder criteria);

    long getTotalSpentTimeForRuns(String... runUUIDs);

    WorkerResponseStatistics getWorkerCampaignResponseTimeStatistic(Long campaignId);

    WorkerResponseStatistics getWorkerRunResponseTimeStatistic(String runUUID);

    List<BaseWorkerStatistics> getWorkerCampaignStatistic(String nativeWorkerId);

    List<BaseWorkerStatistics> getWorkerCampaignsAndRuns(List<String> nativeWorkerIds);

    List<BaseWorkerStatistics> getWorkerWorkSettingStatistic(String nativeWorkerId);

    List<WorkerGoldPerfomanceDTO> getWorkerGoldPerformance(SimpleCriteriaBuilder criteria);

    int getWorkerGoldPerformanceCount(SimpleCriteriaBuilder criteria);

    List<WorkerStatisticsDTO> getWorkerRunStatistic(String runUUID);

    List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria, boolean loadQualifications);

    int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria);

    void switchCampaign(Long runId, Long targetCampaignId, String targetCampaignUuid);
}
