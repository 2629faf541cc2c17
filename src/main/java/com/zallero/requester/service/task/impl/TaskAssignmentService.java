/*
 * Serves as the transactional service for assignment records, mostly handing lookups and bulk
 * updates to the assignment repository and running read paths in read-only transactions. Several
 * bulk methods check for empty input first and return an empty list, zero or nothing instead of
 * querying with an empty set. refreshAssignments splits incoming assignments into ones reloaded
 * from storage and ones kept as given. deleteHitAssignment removes one assignment in its own
 * transaction: it copies the record to the audit log, deletes it, then clears its worker activity
 * log. The base class reaches storage through getRepository.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.audit.IAuditService;
import com.zallero.requester.service.task.AssignmentRefreshResult;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.dorsadex.repository.task.ITaskAssignmentRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation gives every method without its own annotation a read-write
 * transaction that joins any transaction the caller already holds.
 */
@Service
@Transactional
public class TaskAssignmentService extends BaseService<AwsHitAssignment, Long> implements ITaskAssignmentService {
    private static final Logger logger = LoggerFactory.getLogger(TaskAssignmentService.class);
    @Autowired
    private ITaskAssignmentRepository repository;
    @Autowired
    private IAuditService auditService;
    @Autowired
    private IWorkerActivityLogService activityLogService;

    @Override
    @Transactional(readOnly = true)
    public AwsHitAssignment getByAssignmentId(String assignmentId) {
        // Matches on the external assignment ID string, not on the numeric primary key.
        return repository.getByProperty("assignmentId", assignmentId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitAssignment> findByAssignmentIds(Set<String> assignmentIds) {
        // An empty or null set returns a new mutable empty list without touching the repository.
        if (CollectionUtils.isNotEmpty(assignmentIds)) {
            return repository.findByProperty("assignmentId", assignmentIds);
        } else {
            return new ArrayList<AwsHitAssignment>();
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitAssignment> findByIds(Set<Long> ids) {
        // Matches on the numeric primary key and passes the set to the repository as given.
        return repository.findByProperty("id", ids);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitAssignment> getByRunId(Long runId) {
        return repository.getByRunId(runId);
    }

    @Override
    @Transactional(readOnly = true)
    public License getAssignmentLicense(String assignmentId) {
        return repository.getAssignmentLicense(assignmentId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitAssignment> getByRunIdAndNativeWorkerId(Long runId, String nativeWorkerId,
        AwsHitAssignmentProcessingStatus status) {
        return repository.getByRunIdAndWorkerNativeId(runId, nativeWorkerId, status);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitAssignment> getByRunIdAndNativeWorkerIds(Long runId, Set<String> nativeWorkerIds,
        AwsHitAssignmentProcessingStatus status) {
        return repository.getByRunIdAndWorkerNativeIds(runId, nativeWorkerIds, status);
    }

    @Override
    public int retractWorkersAssignmentsFromRun(Set<String> workerNativeIds, Long runId) {
        return repository.retractWorkersAssignmentsFromRun(workerNativeIds, runId);
    }

    @Override
    public int retractWorkersAssignments(Set<String> assignmentIds) {
        // An empty set skips the repository call and reports zero changed rows.
        if (!assignmentIds.isEmpty()) {
            return repository.retractWorkersAssignments(assignmentIds);
        }
        return 0;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Boolean> getHitsIdsHavingReadyToStreamAssignments(Set<Long> hitIds) {
        // The result has one entry per requested ID. For example, hitIds {1, 2, 3} with the
        // repository returning [2] gives {1=false, 2=true, 3=false}.
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        List<Long> hitsReadyToStream;
        if (CollectionUtils.isNotEmpty(hitIds)) {
            // The repository is queried only with a non-empty set.
            hitsReadyToStream = repository.getHitIdsHavingReadyToStremAssignments(hitIds);
        } else {
            hitsReadyToStream = new ArrayList<Long>();
        }

        for (Long hitId : hitIds) {
            // contains on a List scans it, so each lookup is linear in the number of ready HITs.
            if (hitsReadyToStream.contains(hitId)) {
                result.put(hitId, Boolean.TRUE);
            } else {
                result.put(hitId, Boolean.FALSE);
            }
        }
        return result;
    }

    @Override
    public void updateReadyToStreamAssignmentsToCompleted(Set<Long> hitIds) {
        if (CollectionUtils.isNotEmpty(hitIds)) {
            int updated = repository.updateReadyToStreamToCompleted(hitIds);
            // Logs only when at least one row actually changed.
            if (updated > 0) {
                logger.debug("Completed {} streamed assignments", updated);
            }
        }
    }

    @Override
    public void saveOrUpdate(AwsHitAssignment assignment) {
        repository.saveOrUpdate(assignment);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Double> getCountPerLicense(Long runId, AwsHitAssignmentProcessingStatus status) {
        return repository.getCountPerLicense(runId, status);
    }

    @Override
    @Transactional(readOnly = true)
    public AwsHitAssignment getByAssignmentId(String assignmentId, String... associations) {
        // Loads the named associations together with the assignment so callers can use them after
        // the transaction ends.
        return repository.getEager("assignmentId", assignmentId, associations);
    }

    @Override
    public List<AwsHitAssignment> getByHitIds(Collection<Long> hitIds) {
        return repository.getByHitIds(hitIds);
    }

    @Override
    public List<AwsHitAssignment> getByHitId(Long hitId, AwsHitAssignmentProcessingStatus... status) {
        return repository.getByHitId(hitId, status);
    }

    @Override
    public AssignmentRefreshResult refreshAssignments(List<AwsHitAssignment> assignments) {
        List<AwsHitAssignment> existingAssignments = new ArrayList<>(assignments.size());
        List<AwsHitAssignment> freshAssignments = new ArrayList<>(assignments.size());
        // Assignments with empty submit data are reloaded from storage by ID, and assignments with
        // submit data are returned as given. For example, if A is empty and B is filled, existing
        // holds the stored copy of A and fresh holds [B]. An ID the repository does not find is
        // missing from both lists.
        if (CollectionUtils.isNotEmpty(assignments)) {
            List<String> assignmentIds = new ArrayList<>();
            for (AwsHitAssignment assignment : assignments) {
                if (assignment.isMturkSubmitEmpty()) {
                    assignmentIds.add(assignment.getAssignmentId());
                } else {
                    freshAssignments.add(assignment);
                }
            }
            if (CollectionUtils.isNotEmpty(assignmentIds)) {
                List<AwsHitAssignment> assignmentList = repository.getByAssignmentIds(assignmentIds);
                existingAssignments.addAll(assignmentList);
            }

        }
        return new AssignmentRefreshResult(existingAssignments, freshAssignments);
    }

    @Override
    protected IGenericRepository<AwsHitAssignment, Long> getRepository() {
        // The raw cast gives the base class the generic repository type it expects.
        return (IGenericRepository) repository;
    }

    @Override
    public List<Long> findInconsistentAssignmentIds() {
        return repository.findInconsistentAssignments();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void deleteHitAssignment(String assignmentId) {
        AwsHitAssignment removedAssignment = repository.getByProperty("assignmentId", assignmentId);

        // The audit copy is taken before the delete, while the record still exists.
        auditService.createDeleteInconsistentAssignmentRecord(removedAssignment);
        logger.debug("Assignment '{}' details were copied to audit log", removedAssignment.getAssignmentId());

        repository.delete(removedAssignment);

        // The activity log is cleared only after the record has been deleted, and it is keyed by
        // the assignment ID string.
        activityLogService.deleteAssignmentLog(removedAssignment.getAssignmentId());
    }
}
