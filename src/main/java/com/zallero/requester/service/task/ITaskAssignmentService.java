/*
 * Declares the persistence service for AwsHitAssignment entities keyed by Long, adding lookups by
 * native assignment id, run, hit, worker and processing status on top of the generic IBaseService
 * operations. Most queries take sets, collections or varargs so one call can resolve many
 * assignments; the two retract methods return an int.
 */
package com.zallero.requester.service.task;

import com.zallero.account.model.License;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.service.IBaseService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ITaskAssignmentService extends IBaseService<AwsHitAssignment, Long> {

    AwsHitAssignment getByAssignmentId(String nativeAssignmentId);

    List<AwsHitAssignment> findByAssignmentIds(Set<String> nativeAssignmentIds);

    List<AwsHitAssignment> findByIds(Set<Long> assignmentIds);

    List<AwsHitAssignment> getByRunId(Long runId);

    License getAssignmentLicense(String nativeAssignmentId);

    List<AwsHitAssignment> getByRunIdAndNativeWorkerId(Long runId, String workerNativeId, AwsHitAssignmentProcessingStatus processingStatusId);

    List<AwsHitAssignment> getByRunIdAndNativeWorkerIds(Long runId, Set<String> workerNativeIds, AwsHitAssignmentProcessingStatus processingStatusId);

    int retractWorkersAssignmentsFromRun(Set<String> workersNativeId, Long runId);

    int retractWorkersAssignments(Set<String> workersNativeId);

    Map<Long, Boolean> getHitsIdsHavingReadyToStreamAssignments(Set<Long> hitsIds);

    void updateReadyToStreamAssignmentsToCompleted(Set<Long> hitsIds);

    /**
     * Redeclares the inherited saveOrUpdate with AwsHitAssignment as the concrete type.
     */
    @Override
    void saveOrUpdate(AwsHitAssignment task);

    Map<String, Double> getCountPerLicense(Long runId, AwsHitAssignmentProcessingStatus processingStatusId);

    /**
     * A call with one String argument binds to the fixed-arity getByAssignmentId, since Java
     * prefers it over varargs; this overload is chosen only when extra ids are passed.
     */
    AwsHitAssignment getByAssignmentId(String assignmentId, String... assignmentIds);

    List<AwsHitAssignment> getByHitIds(final Collection<Long> hitIds);

    List<AwsHitAssignment> getByHitId(Long hitId, AwsHitAssignmentProcessingStatus... processingStatuses);

    AssignmentRefreshResult refreshAssignments(List<AwsHitAssignment> awsHitAssignments);

    List<Long> findInconsistentAssignmentIds();

    void deleteHitAssignment(String nativeAssignmentId);
}
