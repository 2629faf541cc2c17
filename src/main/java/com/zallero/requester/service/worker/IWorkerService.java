package com.zallero.requester.service.worker;

import com.zallero.account.model.License;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.model.workers.RelativeRankStatistics;
import com.zallero.requester.model.workers.WorkerResponseStatistics;
import com.zallero.requester.model.workers.WorkerStatisticsDTO;
import com.zallero.requester.service.IBaseService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerCorrectnessStatistics;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerGoldPerfomanceDTO;
import com.zallero.worker.model.WorkerHitsDto;
import com.zallero.worker.model.profile.WorkerProfile;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Worker service interface.
 *
 * @see IBaseService
 */
public interface IWorkerService extends IBaseService<Worker, Long> {

    /**
     * The native id is the external worker id, as distinct from the numeric database id.
     */
    Worker getByNativeId(String nativeWorkerId);

    Worker getByNativeIdWithDependencies(String nativeWorkerId);

    List<Worker> findByNativeIdsWithQualifications(Set<String> nativeIds);

    /**
     * Get list of workers by native ids
     *
     * @param workerNativeIds
     *            list of worker native ids
     * @return list of workers
     */
    List<Worker> getByNativeIds(List<String> workerNativeIds);

    /**
     * Idempotent lookup by native id, creating the worker only when absent.
     */
    Worker createOrReturnWorker(String workerId, License user, boolean isSandbox);

    /**
     * Bot workers are created without a License or a sandbox flag.
     */
    Worker createOrReturnBotWorker(String workerNativeId);

    Worker createOrReturnWorkerWithQualifications(String nativeWorkerId, License user, boolean isSandbox);

    /**
     * Return WorkerDTO object for native worker ID.
     * 
     * If it does not exists and we have enough information to create new one -
     * create it.
     * 
     * @param nativeWorkerId
     *            native worker ID.
     * @param ip
     *            Web user IP. It is used only for creating new worker.
     * @param isSandbox
     *            if call is from sandbox environment.
     * @return WorkerDTO object, or null if worker does not exists but we have
     *         not enough information to create new one.
     */
    WorkerDTO createOrReturnWorkerDTO(String nativeWorkerId, String ip, boolean isSandbox);

    /**
     * Takes native worker ids.
     */
    void markWorkerInactive(Set<String> workerIds);

    List<BaseWorkerStatistics> getWorkSettingIdsByWorker(String publicWorkerId);

    List<BaseWorkerStatistics> getCampaignIdsByWorker(String publicWorkerId);

    /**
     * Returns total bonus for workers for all time
     */
    Double getWorkerTotalBonus(String... nativeWorkerIds);

    List<BaseWorkerStatistics> getWorkerCampaignsAndRuns(String publicWorkerId);

    /**
     * Returns worker statistics
     *
     * @param isSandbox
     *            is this request from sandbox or controller
     * @return worker statistics
     */
    BaseWorkerStatistics getWorkerStatistics(Long workSettingId, String workerId, String runUUID, Integer runId,
            boolean isSandbox);

    BaseWorkerStatistics getWorkerStatisticsByWorkSetting(Long workSettingId, String workerId, Integer runId);

    BaseWorkerStatistics getSimpleWorkerStatistics(Long workSettingId, String workerId, String runUUID);

    BaseWorkerStatistics getSimpleWorkerStatisticsByWorkSetting(Long workSettingId, String nativeWorkerId);

    /**
     * Returns worker answer distribution statistics for selected worker
     */
    Map<String, Integer> getAnswerDistributionStatistic(String hitId, Long runId, Long workSettingId,
            Boolean isSandbox, int qualityLevelId);

    /**
     * Gold variants count only assignments in the given processing status. qualityLevelId picks
     * the quality band.
     */
    Map<String, Integer> getGoldAnswerDistributionStatistic(String hitId, Long runId, Long workerId, int qualityLevelId,
            AwsHitAssignmentProcessingStatus status);

    Map<String, Integer> getAnswerDistributionWorkSettingStatistic(String hitId, Long workerId, Boolean isSandbox,
            int qualityLevelId);

    Map<String, Integer> getGoldAnswerDistributionWorkSettingStatistic(String hitId, Long workerId,
            int qualityLevelId, AwsHitAssignmentProcessingStatus status);

    /**
     * For the given run ID collect statistics about workers participating.
     *
     * @param runUUID
     *            ID of the run
     * @return list of workers stats
     */
    List<WorkerStatisticsDTO> getWorkerStatsByRunUUID(String runUUID);

    WorkerResponseStatistics getWorkerCampaignResponseTimeStatistic(Long runId);

    WorkerResponseStatistics getWorkerRunResponseTimeStatistic(String runUUID);

    RelativeRankStatistics getCampaignBaseRelativeRankStatistics(Long runId);

    RelativeRankStatistics getRunBaseRelativeRankStatistics(String runUUID);

    /**
     * Evaluates average time spent on the task for workers of the given runs.
     */
    Double getAverageTimeForRuns(String... runUUIDs);

    Map<String, Double> getAverageTimeForEachRun(String... runUUIDs);

    Double getAverageTimeForRuns(SimpleCriteriaBuilder criteria);

    /**
     * Calculate and returns worker accuracy independently to assignment group
     *
     * @param workerId
     *            - workerId
     * @param assignmentId
     *            - HitAssignmentId
     * @param hitQuestionId
     *            - AwsHitQuestion id
     * @return accuracy value in percents (i.e. 70 = 70%)
     */
    Double calculateWorkerAccuracyForAssignment(String workerId, String assignmentId, long hitQuestionId,
            Date goldAt);

    List<WorkerGoldPerfomanceDTO> getWorkerGoldPerformanceDTOItems(SimpleCriteriaBuilder criteriaBuilder);

    int getWorkerGoldPerformanceDTOCount(SimpleCriteriaBuilder criteriaBuilder);

    List<WorkerHitsDto> getWorkerTaskItems(SimpleCriteriaBuilder criteriaBuilder);

    int getWorkerTaskRowCount(SimpleCriteriaBuilder criteriaBuilder);

    List<Worker> getAllQualifiedWorkersForNotification(Collection<QualificationRequirementDTO> qualReqList,
            String runUUID, boolean isSandbox);

    Long getCountAllQualifiedWorkers(Collection<QualificationRequirementDTO> qualReqList, String runUUID,
            boolean isSandbox);

    /**
     * Keyed by run UUID. countWorkersByRunIds is keyed by run id.
     */
    Map<String, Long> countWorkersForCompositeRuns(String... runUUIDs);

    /** Returns unique worker count for each run */
    Map<Long, Long> countWorkersByRunIds(List<Long> runIds);

    Long countWorkersForRuns(SimpleCriteriaBuilder sc);

    Worker getWorkerWithMostRecentActivity();

    Double getAverageGoldAccuracyForRuns(SimpleCriteriaBuilder sc);

    /**
     * Sums spent time over the given runs. The Map form gives one total per run.
     */
    long getSpentTimeForRuns(String... runUUIDs);

    Map<String, Long> getSpentTimeForMultipleRuns(String... runUUIDs);

    long getSpentTimeForRuns(SimpleCriteriaBuilder sc);

    List<Worker> getWorkersForRuns(List<String> uuids);

    Long countWorkerQualificationAnswersForCampaign(String answerValue, Long campaignId);

    Long countWorkerQualificationAnswersForWorkSetting(String answerValue, Long workSettingdId);

    /**
     * Returns how many activities were marked to be ignored by the availability check.
     */
    int markActivitiesIgnoredByAvailabilityCheck(String runUUID, Set<String> workerIds);

    /**
     * Returns worker correctness statistics grouped by worker ID and campaign ID.
     */
    Table<String, String, WorkerCorrectnessStatistics> getWorkerCorrectnessStatsForWorkSetting(
            final Long workSettingId, final Set<String> workerIds, final Set<String> goldQuestionIds);

    /**
     * Returns worker confidences grouped by answer values
     *
     * @param workSettingId
     *            worker setting ID on which we want to calculate average confidence
     * @param workerIds
     *            list of workers for which we want to collect confidences
     * @param goldQuestions
     *            list of gold questions to which confidence should be evaluated
     * @return table with workerId as rows, aggregation value - as column and
     *         confidence as value
     */
    Table<String, String, Double> getWorkerConfidences(final Long workSettingId, final Set<String> workerIds,
            final Set<String> goldQuestions);

    /**
     * Updates worker nickname.
     *
     * @param nativeWorkerId
     *            native worker ID.
     * @param nickname
     *            new nickname of worker
     */
    void updateWorkerNickname(String nativeWorkerId, String nickname, License sandboxUser, boolean isSandbox);

    /**
     * Copies profile fields onto the worker and returns it.
     */
    Worker fillWorkerProfileData(Worker worker, WorkerProfile workerProfile);

    /**
     * Updates all worker profiles.
     */
    void updateWorkerProfiles();

    /**
     * Returns a String result of the bonus. autoApprove skips manual approval of the bonus.
     */
    String giveBonusToWorkerForRun(Run run, Double bonusValue, Worker worker, String bonusMessage,
            boolean autoApprove);

}
