/*
 * Lookups and aggregate queries over Worker entities, addressed by the native worker id string
 * that activity records also carry. Beyond single and bulk lookup, it counts answers toward
 * campaign or work-setting qualifications and selects or counts workers for notification under a
 * license UUID and sandbox flag. It also builds answer distribution maps over a trailing window of
 * days, pages worker tasks by criteria with a matching int count, and changes worker and activity
 * state for a set of native ids.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerHitsDto;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IWorkerRepository extends IGenericRepository<Worker, Long> {

    List<Worker> findByNativeIds(Collection<String> nativeWorkerIds);

    Worker getByNativeId(String nativeWorkerId);

    WorkerDTO getWorkerDTOByNativeId(String nativeWorkerId);

    Long countWorkerAnswersForCampaignQualification(String nativeWorkerId, Long campaignId);

    Long countWorkerAnswersForWorkSettingQualification(String nativeWorkerId, Long workSettingId);

    /**
     * Takes the same requirements, license and sandbox arguments as getCountAllQualifiedWorkers,
     * which returns a Long count instead of the workers.
     */
    List<Worker> getAllQualifiedWorkersForNotification(Collection<QualificationRequirementDTO> requirements, String licenseUUID, boolean sandbox);

    List<Worker> getAllWorkersForNotification(String licenseUUID, boolean sandbox);

    Long getCountAllQualifiedWorkers(Collection<QualificationRequirementDTO> requirements, String licenseUUID, boolean sandbox);

    /**
     * gold is a nullable Boolean while lastDays is a plain int window; the run and campaign ids
     * are both nullable Longs.
     */
    Map<String, Integer> getAnswerDistributionStatistic(String workerNativeId, Long runId, Long campaignId, Boolean gold, int lastDays);

    Map<String, Integer> getAnswerDistributionWorkSettingStatistic(String workerNativeId, Long workSettingId, Boolean gold, int lastDays);

    /**
     * The gold variants take an AwsHitAssignmentProcessingStatus in place of the Boolean gold
     * flag.
     */
    Map<String, Integer> getGoldAnswerDistributionStatistic(String workerNativeId, Long runId, Long campaignId, int lastDays, AwsHitAssignmentProcessingStatus status);

    Map<String, Integer> getGoldAnswerDistributionWorkSettingStatistic(String workerNativeId, Long workSettingId, int lastDays, AwsHitAssignmentProcessingStatus status);

    List<WorkerHitsDto> getWorkerTaskByCriteria(SimpleCriteriaBuilder criteria);

    int getWorkerTaskCountByCriteria(SimpleCriteriaBuilder criteria);

    /**
     * Returns an int, the number the implementation reports for the campaign UUID and workers
     * given.
     */
    int markActivitiesIgnoredByAvailabilityCheck(String campaignUuid, Collection<String> nativeWorkerIds);

    void markWorkerInactive(Collection<String> nativeWorkerIds);
}
