/*
 * Declares queries and bulk updates over hit assignments. Lookups go by assignment id, hit, run or
 * worker, with optional status filters. The interface also covers moving ready-to-stream
 * assignments to completed, retracting worker assignments, Double values per license, an
 * assignment's license, and effort and average duration in seconds per crowd or per hit type since
 * a date.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.account.model.License;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ITaskAssignmentRepository extends IGenericRepository<AwsHitAssignment, Long> {

    List<AwsHitAssignment> getByAssignmentIds(Collection<String> assignmentIds);

    /**
     * getHitIdsHavingReadyToStremAssignments and updateReadyToStreamToCompleted take the same kind
     * of hit id collection, so a caller can first see which hits qualify and then update those
     * hits.
     */
    List<Long> getHitIdsHavingReadyToStremAssignments(Collection<Long> hitIds);

    int updateReadyToStreamToCompleted(Collection<Long> hitIds);

    List<Long> findInconsistentAssignments();

    License getAssignmentLicense(String assignmentId);

    List<AwsHitAssignment> getByHitId(Long hitId, AwsHitAssignmentProcessingStatus... statuses);

    List<AwsHitAssignment> getByHitIds(Collection<Long> hitIds);

    List<AwsHitAssignment> getByRunId(Long runId);

    List<AwsHitAssignment> getByRunIdAndWorkerNativeId(Long runId, String nativeWorkerId, AwsHitAssignmentProcessingStatus... statuses);

    List<AwsHitAssignment> getByRunIdAndWorkerNativeIds(Long runId, Collection<String> nativeWorkerIds, AwsHitAssignmentProcessingStatus... statuses);

    Map<String, Double> getCountPerLicense(Long runId, AwsHitAssignmentProcessingStatus... statuses);

    int retractWorkersAssignments(Collection<String> assignmentIds);

    int retractWorkersAssignmentsFromRun(Collection<String> workerNativeIds, Long runId);

    /**
     * Effort is grouped by Crowd entity for one Workforce, while average duration is grouped by a
     * String hit type key for a set of crowd ids; both start counting from fromDate.
     */
    Map<Crowd, Long> calculateEffortInSecondsForWorkforceByCrowd(Workforce workforce, Date fromDate);

    Map<String, Long> calculateAverageDurationInSecondsByHitType(Set<Long> crowdIds, Date fromDate);
}
