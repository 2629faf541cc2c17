/*
 * Reads and bulk-updates hit assignments: lookup by assignment ids, hits, runs and workers;
 * streaming and retraction status changes; consistency checks; license lookup; and time statistics
 * per crowd or task type. Most lookups by hit or run go through find, which builds HQL from a
 * condition, named parameters and an optional status filter. The duration statistics share one
 * query in durations and reduce accept and submit times to whole seconds in seconds. Collection
 * arguments that are null or empty short-circuit to an empty result or zero without querying.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.account.model.License;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.repository.task.ITaskAssignmentRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.enums.AssignmentStreamingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentRetractionStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class TaskAssignmentRepository extends GenericRepository<AwsHitAssignment, Long> implements ITaskAssignmentRepository {

    /**
     * These hit statuses count as finished when looking for assignments that were left open.
     */
    private static final List<AwsHitProcessingStatusEnum> FINAL_HIT_STATUSES =
            Arrays.asList(AwsHitProcessingStatusEnum.DONE, AwsHitProcessingStatusEnum.FORCE_ENDED);

    @Override
    public List<AwsHitAssignment> getByAssignmentIds(Collection<String> assignmentIds) {
        if (assignmentIds == null || assignmentIds.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from AwsHitAssignment a where a.assignmentId in (:ids) order by a.id",
                AwsHitAssignment.class)
                .setParameterList("ids", assignmentIds)
                .list();
    }

    @Override
    public List<Long> getHitIdsHavingReadyToStremAssignments(Collection<Long> hitIds) {
        if (hitIds == null || hitIds.isEmpty()) {
            return new ArrayList<>();
        }
        // distinct reports each hit once, however many of its assignments are ready.
        return getSession().createQuery("select distinct a.awsHit.id from AwsHitAssignment a"
                + " where a.awsHit.id in (:hitIds) and a.streamingStatus = :ready", Long.class)
                .setParameterList("hitIds", hitIds)
                .setParameter("ready", AssignmentStreamingStatus.READY_TO_STREAM)
                .list();
    }

    @Override
    public int updateReadyToStreamToCompleted(Collection<Long> hitIds) {
        if (hitIds == null || hitIds.isEmpty()) {
            return 0;
        }
        // Returns the number of rows changed. Only ready assignments move to completed, so a
        // second call on the same hits changes none. As a bulk update, it does not touch
        // assignments already loaded in the session.
        return getSession().createQuery("update AwsHitAssignment a set a.streamingStatus = :completed"
                + " where a.awsHit.id in (:hitIds) and a.streamingStatus = :ready")
                .setParameter("completed", AssignmentStreamingStatus.STREAM_COMPLETED)
                .setParameter("ready", AssignmentStreamingStatus.READY_TO_STREAM)
                .setParameterList("hitIds", hitIds)
                .executeUpdate();
    }

    /**
     * Assignments still waiting for a decision although their hit is already finished.
     */
    @Override
    public List<Long> findInconsistentAssignments() {
        // Open means submitted or under review, not completed and not retracted, while the hit is
        // done or force-ended; the ids come in ascending order.
        return getSession().createQuery("select a.id from AwsHitAssignment a join a.awsHit h"
                + " where h.processingStatus in (:finalStatuses) and a.completed = false"
                + " and a.status in (:open) and a.retracted = false order by a.id", Long.class)
                .setParameterList("finalStatuses", FINAL_HIT_STATUSES)
                .setParameterList("open", Arrays.asList(AwsHitAssignmentProcessingStatus.SUBMITTED,
                        AwsHitAssignmentProcessingStatus.REVIEWING))
                .list();
    }

    @Override
    public License getAssignmentLicense(String assignmentId) {
        // Assignment and license are matched on the license uuid string, and the result is null
        // when either side is missing.
        List<License> result = getSession().createQuery("select l from AwsHitAssignment a, License l"
                + " where a.assignmentId = :assignmentId and l.uuid = a.licenseUUID", License.class)
                .setParameter("assignmentId", assignmentId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Null entries and a null array are dropped. An empty result means callers apply no status
     * filter.
     */
    private static List<AwsHitAssignmentProcessingStatus> statuses(AwsHitAssignmentProcessingStatus... statuses) {
        List<AwsHitAssignmentProcessingStatus> result = new ArrayList<>();
        if (statuses != null) {
            for (AwsHitAssignmentProcessingStatus status : statuses) {
                if (status != null) {
                    result.add(status);
                }
            }
        }
        return result;
    }

    private List<AwsHitAssignment> find(String condition, Map<String, Object> params,
            AwsHitAssignmentProcessingStatus... statuses) {
        List<AwsHitAssignmentProcessingStatus> filter = statuses(statuses);
        // The condition is joined in as raw HQL and may use the aliases a and h. It must not use
        // the name statuses, which this method reserves. The inner join leaves out assignments
        // with no hit.
        String hql = "select a from AwsHitAssignment a join a.awsHit h where " + condition
                + (filter.isEmpty() ? "" : " and a.status in (:statuses)") + " order by a.id";
        Query<AwsHitAssignment> query = getSession().createQuery(hql, AwsHitAssignment.class);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Collection values are bound as in-lists, and every key in params must name a
            // parameter in the condition.
            if (param.getValue() instanceof Collection) {
                query.setParameterList(param.getKey(), (Collection<?>) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        if (!filter.isEmpty()) {
            query.setParameterList("statuses", filter);
        }
        return query.list();
    }

    @Override
    public List<AwsHitAssignment> getByHitId(Long hitId, AwsHitAssignmentProcessingStatus... statuses) {
        // With no statuses, every assignment of the hit is returned; getByHitId(7, SUBMITTED,
        // null) keeps only submitted ones.
        return find("h.id = :hitId", Collections.<String, Object>singletonMap("hitId", hitId), statuses);
    }

    @Override
    public List<AwsHitAssignment> getByHitIds(Collection<Long> hitIds) {
        if (hitIds == null || hitIds.isEmpty()) {
            return new ArrayList<>();
        }
        // No status filter applies here, so all assignments of the hits are returned.
        return find("h.id in (:hitIds)", Collections.<String, Object>singletonMap("hitIds", hitIds));
    }

    @Override
    public List<AwsHitAssignment> getByRunId(Long runId) {
        return find("h.run.id = :runId", Collections.<String, Object>singletonMap("runId", runId));
    }

    @Override
    public List<AwsHitAssignment> getByRunIdAndWorkerNativeId(Long runId, String nativeWorkerId,
            AwsHitAssignmentProcessingStatus... statuses) {
        Map<String, Object> params = new HashMap<>();
        params.put("runId", runId);
        params.put("workerId", nativeWorkerId);
        return find("h.run.id = :runId and a.workerNativeId = :workerId", params, statuses);
    }

    @Override
    public List<AwsHitAssignment> getByRunIdAndWorkerNativeIds(Long runId, Collection<String> nativeWorkerIds,
            AwsHitAssignmentProcessingStatus... statuses) {
        if (nativeWorkerIds == null || nativeWorkerIds.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("runId", runId);
        params.put("workerIds", nativeWorkerIds);
        return find("h.run.id = :runId and a.workerNativeId in (:workerIds)", params, statuses);
    }

    @Override
    public Map<String, Double> getCountPerLicense(Long runId, AwsHitAssignmentProcessingStatus... statuses) {
        List<AwsHitAssignmentProcessingStatus> filter = statuses(statuses);
        // The status clause and its binding depend on the same check, which keeps the query text
        // and the parameters in step. Counts are grouped per license uuid.
        Query<Object[]> query = getSession().createQuery("select a.licenseUUID, count(a.id) from AwsHitAssignment a"
                + " join a.awsHit h where h.run.id = :runId"
                + (filter.isEmpty() ? "" : " and a.status in (:statuses)") + " group by a.licenseUUID", Object[].class)
                .setParameter("runId", runId);
        if (!filter.isEmpty()) {
            query.setParameterList("statuses", filter);
        }
        Map<String, Double> result = new HashMap<>();
        for (Object[] row : query.list()) {
            // Counts become doubles, so three assignments under one license give 3.0. Assignments
            // with no license gather under a null key.
            result.put((String) row[0], ((Number) row[1]).doubleValue());
        }
        return result;
    }

    @Override
    public int retractWorkersAssignments(Collection<String> assignmentIds) {
        if (assignmentIds == null || assignmentIds.isEmpty()) {
            return 0;
        }
        // Only assignments that are neither retracted nor already in a retraction state are
        // marked, so repeated calls do not re-mark them. The retracted flag itself is left
        // unchanged, and the number marked is returned.
        return getSession().createQuery("update AwsHitAssignment a set a.retractionStatus = :retracting"
                + " where a.assignmentId in (:ids) and a.retracted = false and a.retractionStatus is null")
                .setParameter("retracting", AwsHitAssignmentRetractionStatus.RETRACTING)
                .setParameterList("ids", assignmentIds)
                .executeUpdate();
    }

    @Override
    public int retractWorkersAssignmentsFromRun(Collection<String> workerNativeIds, Long runId) {
        if (workerNativeIds == null || workerNativeIds.isEmpty()) {
            return 0;
        }
        // The subquery limits the marking to assignments whose hit belongs to the run.
        return getSession().createQuery("update AwsHitAssignment a set a.retractionStatus = :retracting"
                + " where a.workerNativeId in (:workerIds) and a.retracted = false and a.retractionStatus is null"
                + " and a.awsHit.id in (select h.id from AwsHit h where h.run.id = :runId)")
                .setParameter("retracting", AwsHitAssignmentRetractionStatus.RETRACTING)
                .setParameterList("workerIds", workerNativeIds)
                .setParameter("runId", runId)
                .executeUpdate();
    }

    /**
     * Seconds the workers of each crowd of the workforce spent on assignments submitted since the
     * date (accept to submit).
     */
    @Override
    public Map<Crowd, Long> calculateEffortInSecondsForWorkforceByCrowd(Workforce workforce, Date fromDate) {
        Map<Crowd, Long> result = new HashMap<>();
        // Indexes the workforce's crowds by id so that query rows, which carry only the crowd id,
        // map back to Crowd objects; the workforce must not be null.
        Map<Long, Crowd> crowds = new HashMap<>();
        for (Crowd crowd : workforce.getCrowds()) {
            crowds.put(crowd.getId(), crowd);
        }
        if (crowds.isEmpty()) {
            return result;
        }
        for (Object[] row : durations(crowds.keySet(), fromDate, "et.crowd.id")) {
            // Every crowd id in the rows came from this index, so the lookup always finds a crowd.
            // Crowds with no qualifying assignments are absent from the result.
            Crowd crowd = crowds.get(row[0]);
            long seconds = seconds((Date) row[1], (Date) row[2]);
            Long total = result.get(crowd);
            result.put(crowd, total == null ? seconds : total + seconds);
        }
        return result;
    }

    /**
     * Average seconds from accept to submit of assignments submitted since the date, by task type.
     */
    @Override
    public Map<String, Long> calculateAverageDurationInSecondsByHitType(Set<Long> crowdIds, Date fromDate) {
        Map<String, long[]> sums = new HashMap<>();
        if (crowdIds == null || crowdIds.isEmpty()) {
            return new HashMap<>();
        }
        for (Object[] row : durations(crowdIds, fromDate, "et.nativeTypeId")) {
            // Each array holds total seconds at index 0 and the assignment count at index 1.
            long[] sum = sums.computeIfAbsent((String) row[0], k -> new long[2]);
            sum[0] += seconds((Date) row[1], (Date) row[2]);
            sum[1]++;
        }
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, long[]> entry : sums.entrySet()) {
            // The count is at least one, because an entry is created only for a row. Integer
            // division truncates, so durations of 10, 20 and 25 seconds average to 18.
            result.put(entry.getKey(), entry.getValue()[0] / entry.getValue()[1]);
        }
        return result;
    }

    private List<Object[]> durations(Collection<Long> crowdIds, Date fromDate, String key) {
        // key is concatenated into the select as the first column and comes only from the fixed
        // paths the callers pass. Rows need both times and a submit time at or after fromDate, and
        // the join leaves out hits without an endpoint task.
        return getSession().createQuery("select " + key + ", a.acceptTime, a.submitTime from AwsHitAssignment a"
                + " join a.awsHit h join h.endpointTask et where et.crowd.id in (:crowdIds)"
                + " and a.acceptTime is not null and a.submitTime is not null and a.submitTime >= :fromDate", Object[].class)
                .setParameterList("crowdIds", crowdIds)
                .setParameter("fromDate", fromDate)
                .list();
    }

    private static long seconds(Date from, Date to) {
        // Milliseconds are truncated to whole seconds, and a submit before the accept counts as
        // zero. For example, accept at 10:00:00 and submit at 10:02:30.9 gives 150.
        return Math.max(0L, (to.getTime() - from.getTime()) / 1000L);
    }
}
