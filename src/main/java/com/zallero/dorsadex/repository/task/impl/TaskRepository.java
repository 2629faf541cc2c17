/*
 * Provides data access for AwsHit rows, mostly through HQL on the inherited session. It selects
 * hits to offer to workers or bots, and it counts and breaks down hits by status per run. It also
 * runs bulk status transitions, maintains sort indexes, and tracks how far a hit's results have
 * advanced to the next step. Many queries share the NOT_LINKED clause and the FINAL_STATUSES and
 * ACTIVE_STATUSES lists, and many skip disposed hits. Most methods that take a collection return
 * an empty result, 0 or null without querying when it is null or empty. Bulk updates go straight
 * to the database, so entities already loaded in the session keep their old values.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.zallero.dorsadex.repository.task.dto.HitCampaignInfoDto;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.HitResultsDTO;
import com.zallero.requester.dto.HitSortingDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AssignmentStreamingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentRetractionStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class TaskRepository extends GenericRepository<AwsHit, Long> implements ITaskRepository {

    /**
     * These are the statuses that count as completed. Queries use "not in" this list to find hits
     * still open, as in hasRunNotCompletedHit, getOverProcessed and filterNotReadyForJoinHitIds,
     * and "in" it to find finished hits with retracting assignments.
     */
    private static final List<AwsHitProcessingStatusEnum> FINAL_STATUSES =
            Arrays.asList(AwsHitProcessingStatusEnum.DONE, AwsHitProcessingStatusEnum.FORCE_ENDED);

    /**
     * These are the statuses counted as active when streaming and paging by run. Unlike the list
     * in getActiveHitCount, this one leaves out WAITING_FOR_JOIN and always includes REVIEWING.
     */
    private static final List<AwsHitProcessingStatusEnum> ACTIVE_STATUSES = Arrays.asList(
            AwsHitProcessingStatusEnum.READY_TO_SUBMIT, AwsHitProcessingStatusEnum.SUBMITTED,
            AwsHitProcessingStatusEnum.REVIEWABLE, AwsHitProcessingStatusEnum.REVIEWING,
            AwsHitProcessingStatusEnum.COMPLETING);

    /**
     * A hit is free when no task shows it: a task unlinked from its hit (a moved or returned task) leaves the hit
     * pointing at the task, and the hit is offered again.
     */
    private static final String NOT_LINKED = "not exists (select et.id from EndpointTask et where et.awsHit = h)";

    /**
     * Returns the ids of the run's undisposed hits that are ready or submitted and have at most
     * retryThreshold attempts. For example, a threshold of 3 keeps a hit with 3 attempts and drops
     * one with 4. The id ordering is lost once the list is copied into a HashSet.
     */
    @Override
    public Set<Long> loadExecutableRunHitIds(Long runId, int retryThreshold) {
        // Hits of a machine run wait for a bot until they are done, whether or not they were
        // marked as submitted to the bots.
        return new HashSet<>(getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId"
                + " and h.processingStatus in (:statuses) and h.disposed = false"
                + " and h.processesAttemptCount <= :threshold order by h.id", Long.class)
                .setParameter("runId", runId)
                .setParameterList("statuses", Arrays.asList(AwsHitProcessingStatusEnum.READY_TO_SUBMIT,
                        AwsHitProcessingStatusEnum.SUBMITTED))
                .setParameter("threshold", retryThreshold)
                .list());
    }

    /**
     * Returns the subset of affectedHitIds that must keep waiting. A hit is held back when its
     * data item shares an originalItemId with an item of another hit. That other hit must be in a
     * run whose campaign map is one of checkedStepIds and that has the same rootRunUUID, and it
     * must be undisposed and not in a final status.
     */
    @Override
    public Set<Long> filterNotReadyForJoinHitIds(Set<Long> checkedStepIds, Set<Long> affectedHitIds) {
        // Empty inputs mean nothing is held back, so an empty set is returned and no empty IN list
        // reaches the query.
        if (checkedStepIds == null || checkedStepIds.isEmpty() || affectedHitIds == null || affectedHitIds.isEmpty()) {
            return new HashSet<>();
        }
        // A join hit is not ready while an item with the same original item is still worked on in one
        // of the steps the join waits for, inside the same business process.
        return new HashSet<>(getSession().createQuery("select distinct joinItem.hitId"
                + " from HitSubmissionDataItem joinItem, Run joinRun, HitSubmissionDataItem stepItem, AwsHit stepHit"
                + " join stepHit.run stepRun"
                + " where joinItem.hitId in (:hitIds) and joinRun.id = joinItem.runId"
                + " and stepItem.originalItemId = joinItem.originalItemId and stepItem.hitId = stepHit.id"
                + " and stepRun.campaignMap.id in (:stepIds) and stepRun.rootRunUUID = joinRun.rootRunUUID"
                + " and stepHit.disposed = false and stepHit.processingStatus not in (:finalStatuses)", Long.class)
                .setParameterList("hitIds", affectedHitIds)
                .setParameterList("stepIds", checkedStepIds)
                .setParameterList("finalStatuses", FINAL_STATUSES)
                .list());
    }

    /**
     * Moves the given hits from WAITING_FOR_JOIN to READY_TO_SUBMIT and clears their previous
     * status. Hits in any other status are left alone, so a repeated call or stale ids change
     * nothing more.
     */
    @Override
    public void resumeJoinedHits(Set<Long> joinedHitIds) {
        if (joinedHitIds == null || joinedHitIds.isEmpty()) {
            return;
        }
        getSession().createQuery("update AwsHit h set h.processingStatus = :ready, h.prevProcessingStatus = null"
                + " where h.id in (:ids) and h.processingStatus = :waiting")
                .setParameter("ready", AwsHitProcessingStatusEnum.READY_TO_SUBMIT)
                .setParameter("waiting", AwsHitProcessingStatusEnum.WAITING_FOR_JOIN)
                .setParameterList("ids", joinedHitIds)
                .executeUpdate();
    }

    /**
     * Lists hits waiting for a join that still carry a previous status, in id order. Once
     * resumeJoinedHits moves a hit on, it leaves WAITING_FOR_JOIN and drops out of this list.
     */
    @Override
    public List<Long> findPossiblyJoinedHitIds() {
        return getSession().createQuery("select h.id from AwsHit h where h.processingStatus = :waiting"
                + " and h.prevProcessingStatus is not null order by h.id", Long.class)
                .setParameter("waiting", AwsHitProcessingStatusEnum.WAITING_FOR_JOIN)
                .list();
    }

    /**
     * Loads every live, undisposed, unlinked hit of processing runs in the given sandbox mode. The
     * run's description and display priority are fetched in the same query, so sorting needs no
     * extra loads. distinct removes the duplicate roots that fetch joins can produce.
     */
    @Override
    public List<AwsHit> getHitsForSorting(boolean sandbox) {
        return getSession().createQuery("select distinct h from AwsHit h join fetch h.run r"
                + " left join fetch r.description left join fetch r.taskDisplayPriority"
                + " where h.sandboxInd = :sandbox and h.disposed = false and h.processingStatus in (:statuses)"
                + " and " + NOT_LINKED + " and r.status = :runStatus", AwsHit.class)
                .setParameter("sandbox", sandbox)
                .setParameterList("statuses", Arrays.asList(AwsHitProcessingStatusEnum.LIVE_STATUSES))
                .setParameter("runStatus", RunStatusEnum.PROCESSING)
                .list();
    }

    /**
     * Counts the same hits that getHitsForSorting loads, without fetching them.
     */
    @Override
    public boolean isSortNeeded(boolean sandbox) {
        Long count = getSession().createQuery("select count(h.id) from AwsHit h join h.run r"
                + " where h.sandboxInd = :sandbox and h.disposed = false and h.processingStatus in (:statuses)"
                + " and " + NOT_LINKED + " and r.status = :runStatus", Long.class)
                .setParameter("sandbox", sandbox)
                .setParameterList("statuses", Arrays.asList(AwsHitProcessingStatusEnum.LIVE_STATUSES))
                .setParameter("runStatus", RunStatusEnum.PROCESSING)
                .uniqueResult();
        // Sorting only matters with two or more hits, so a count of 0 or 1 returns false.
        return count != null && count > 1;
    }

    /**
     * Clears every sort index in the sandbox or live partition and returns the number of hits
     * changed. Hits without an index are not touched and are not counted.
     */
    @Override
    public int cleanHitSorting(boolean sandbox) {
        return getSession().createQuery("update AwsHit h set h.sortIndex = null"
                + " where h.sandboxInd = :sandbox and h.sortIndex is not null")
                .setParameter("sandbox", sandbox)
                .executeUpdate();
    }

    /**
     * Does the same clearing, limited to one run's hits.
     */
    @Override
    public int cleanHitSorting(Long runId) {
        return getSession().createQuery("update AwsHit h set h.sortIndex = null"
                + " where h.run.id = :runId and h.sortIndex is not null")
                .setParameter("runId", runId)
                .executeUpdate();
    }

    /**
     * Writes sort indexes 0, 1, 2 and so on in list order, one update per hit. For example, a list
     * naming hits 42 and 7 gives hit 42 index 0 and hit 7 index 1. Hits not in the list keep their
     * old index, so a full reorder needs the old indexes cleared with cleanHitSorting first.
     */
    @Override
    public void updateHitSorting(List<HitSortingDTO> hitSortingDTOs) {
        // A single query object is reused for every hit, with its parameters rebound on each pass.
        Query<?> query = getSession().createQuery("update AwsHit h set h.sortIndex = :sortIndex where h.id = :id");
        int index = 0;
        for (HitSortingDTO dto : hitSortingDTOs) {
            query.setParameter("sortIndex", index++).setParameter("id", dto.getHitId()).executeUpdate();
        }
    }

    /**
     * Builds one HitCampaignInfoDto per hit through an HQL constructor expression, taking the
     * campaign from the run's root. The root is matched on coalesce(rootRunUUID, uuid). Because
     * the root is joined without an outer join, a hit whose root run or campaign is missing is
     * left out rather than returned with nulls.
     */
    @Override
    public Collection<HitCampaignInfoDto> getHitCampaignInfos(Collection<Long> hitIds) {
        // An empty or null id collection returns a new empty list without a query.
        if (hitIds == null || hitIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The workflow version is a property of the business process, i.e. of the campaign of the
        // root run (a standalone run is its own root).
        return getSession().createQuery("select new " + HitCampaignInfoDto.class.getName()
                + "(h.id, c.executingType, c.compositeCampaignVersion, c.origination)"
                + " from AwsHit h join h.run r, Run root join root.campaign c"
                + " where h.id in (:hitIds) and root.uuid = coalesce(r.rootRunUUID, r.uuid)", HitCampaignInfoDto.class)
                .setParameterList("hitIds", hitIds)
                .list();
    }

    /**
     * Returns the first hit in the list variant's ordering, or null when no hit matches.
     */
    @Override
    public AwsHit getNotLinkedByStatuses(Long runId, AwsHitProcessingStatusEnum... statuses) {
        List<AwsHit> hits = getNotLinkedByStatuses(runId, 1, statuses);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Returns up to limit free, undisposed hits of the run in the given statuses. A non-positive
     * limit or no statuses returns an empty list without a query.
     */
    @Override
    public List<AwsHit> getNotLinkedByStatuses(Long runId, int limit, AwsHitProcessingStatusEnum... statuses) {
        if (statuses == null || statuses.length == 0 || limit <= 0) {
            return new ArrayList<>();
        }
        // The CASE expression puts hits without a sort index after all indexed ones, whatever the
        // database's own null ordering, and id breaks ties. For example, indexes 2, null and 0 on
        // hits 5, 6 and 7 give the order 7, 5, 6.
        return getSession().createQuery("from AwsHit h where h.run.id = :runId and " + NOT_LINKED
                + " and h.disposed = false and h.processingStatus in (:statuses)"
                + " order by case when h.sortIndex is null then 1 else 0 end, h.sortIndex, h.id", AwsHit.class)
                .setParameter("runId", runId)
                .setParameterList("statuses", Arrays.asList(statuses))
                .setMaxResults(limit)
                .list();
    }

    /**
     * Counts the run's undisposed hits in the given statuses. A null run or no statuses returns 0
     * without a query.
     */
    @Override
    public int getCountByStatuses(Run run, AwsHitProcessingStatusEnum... statuses) {
        if (run == null || statuses == null || statuses.length == 0) {
            return 0;
        }
        Long count = getSession().createQuery("select count(h.id) from AwsHit h where h.run.id = :runId"
                + " and h.disposed = false and h.processingStatus in (:statuses)", Long.class)
                .setParameter("runId", run.getId())
                .setParameterList("statuses", Arrays.asList(statuses))
                .uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    /**
     * Counts all of the run's hits, including disposed ones and hits in any status, unlike
     * getCountByStatuses.
     */
    @Override
    public int getHitCountByRunId(Long runId) {
        Long count = getSession().createQuery("select count(h.id) from AwsHit h where h.run.id = :runId", Long.class)
                .setParameter("runId", runId)
                .uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    /**
     * Reads only the attempt counter. An unknown hit or a null counter gives 0.
     */
    @Override
    public int getHitAttemptsCount(Long hitId) {
        Integer count = getSession().createQuery("select h.processesAttemptCount from AwsHit h where h.id = :id",
                Integer.class)
                .setParameter("id", hitId)
                .uniqueResult();
        return count == null ? 0 : count;
    }

    /**
     * Increments the counter inside one update statement instead of reading and writing it back.
     * In SQL, null + 1 is null, so a null counter stays null. An unknown id changes no row.
     */
    @Override
    public void increaseTaskProcessesAttemptCount(Long hitId) {
        getSession().createQuery("update AwsHit h set h.processesAttemptCount = h.processesAttemptCount + 1"
                + " where h.id = :id")
                .setParameter("id", hitId)
                .executeUpdate();
    }

    /**
     * Resets the given undisposed hits to newStatus with zero attempts, not finished, not
     * submitted and no completion date. It returns the number of rows changed, which is 0 for
     * empty input.
     */
    @Override
    public int restartReadyMachineHits(Set<Long> hitIds, Integer runBlockSize, AwsHitProcessingStatusEnum newStatus) {
        if (hitIds == null || hitIds.isEmpty()) {
            return 0;
        }
        // Restarted hits are processed again from scratch and owe the run's block size of passes
        // to the next step.
        return getSession().createQuery("update AwsHit h set h.processingStatus = :status,"
                + " h.processesAttemptCount = 0, h.finished = false, h.submitted = false,"
                + " h.advancedNextStepCount = :advanced, h.completionDate = null"
                + " where h.id in (:ids) and h.disposed = false")
                .setParameter("status", newStatus)
                .setParameter("advanced", runBlockSize == null ? 0 : runBlockSize)
                .setParameterList("ids", hitIds)
                .executeUpdate();
    }

    /**
     * Returns the ids of runs in the given statuses that have a submitted, unlinked, undisposed
     * hit and an endpoint task of the given native type. Null or empty statuses give an empty
     * list.
     */
    @Override
    public List<Long> selectRunIdsWithAvailableHits(String nativeTypeId, Set<RunStatusEnum> runStatuses) {
        if (runStatuses == null || runStatuses.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("select distinct r.id from AwsHit h join h.run r"
                + " where r.status in (:runStatuses) and h.processingStatus = :submitted"
                + " and " + NOT_LINKED + " and h.disposed = false"
                + " and exists (select et.id from EndpointTask et where et.run.id = r.id and et.nativeTypeId = :typeId)",
                Long.class)
                .setParameterList("runStatuses", runStatuses)
                .setParameter("submitted", AwsHitProcessingStatusEnum.SUBMITTED)
                .setParameter("typeId", nativeTypeId)
                .list();
    }

    /**
     * Picks the first eligible submitted hit of the listed runs in sort-index order, or returns
     * null. For example, another worker's view that expires in five minutes blocks the hit, and
     * one that expired earlier does not. Any view by this worker blocks the hit whatever its
     * expiry.
     */
    @Override
    public AwsHit getFirstSubmittedNotLinkedForWorker(List<Long> runIds, String nativeTypeId, String workerId,
            boolean rework) {
        if (runIds == null || runIds.isEmpty()) {
            return null;
        }
        // Hits the worker has already viewed, hits another worker is viewing now and hits the worker
        // was disabled for are skipped; a rework task takes only rework hits.
        List<AwsHit> hits = getSession().createQuery("from AwsHit h where h.run.id in (:runIds)"
                + " and h.processingStatus = :submitted and " + NOT_LINKED + " and h.disposed = false"
                + " and h.rework = :rework"
                + " and not exists (select v.id from AwsHitViewHistory v where v.hit.id = h.id"
                + "   and (v.nativeWorkerId = :workerId or v.expirationDate > :now))"
                + " and not exists (select d.id from HitDisabledForWorker d where d.hitId = h.id"
                + "   and d.nativeWorkerId = :workerId)"
                + " order by case when h.sortIndex is null then 1 else 0 end, h.sortIndex, h.id", AwsHit.class)
                .setParameterList("runIds", runIds)
                .setParameter("submitted", AwsHitProcessingStatusEnum.SUBMITTED)
                .setParameter("rework", rework)
                .setParameter("workerId", workerId)
                .setParameter("now", new Date())
                .setMaxResults(1)
                .list();
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Uses the same selection as selectRunIdsWithAvailableHits but returns the first hit across
     * all matching runs in sort-index order. It returns null when nothing matches or when no run
     * statuses are given.
     */
    @Override
    public AwsHit getFirstSubmittedNotLinkedSorted(String nativeTypeId, Set<RunStatusEnum> runStatuses) {
        if (runStatuses == null || runStatuses.isEmpty()) {
            return null;
        }
        List<AwsHit> hits = getSession().createQuery("select h from AwsHit h join h.run r"
                + " where r.status in (:runStatuses) and h.processingStatus = :submitted"
                + " and " + NOT_LINKED + " and h.disposed = false"
                + " and exists (select et.id from EndpointTask et where et.run.id = r.id and et.nativeTypeId = :typeId)"
                + " order by case when h.sortIndex is null then 1 else 0 end, h.sortIndex, h.id", AwsHit.class)
                .setParameterList("runStatuses", runStatuses)
                .setParameter("submitted", AwsHitProcessingStatusEnum.SUBMITTED)
                .setParameter("typeId", nativeTypeId)
                .setMaxResults(1)
                .list();
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Collects the ids of the given runs, then finds their undisposed hits that are not in a final
     * status and have more than maximumProcessingCount attempts. The test is strictly greater: a
     * maximum of 5 flags a hit with 6 attempts but not one with 5.
     */
    @Override
    public List<Long> getOverProcessed(List<Run> runs, int maximumProcessingCount) {
        if (runs == null || runs.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> runIds = new ArrayList<>(runs.size());
        for (Run run : runs) {
            runIds.add(run.getId());
        }
        return getSession().createQuery("select h.id from AwsHit h where h.run.id in (:runIds)"
                + " and h.processesAttemptCount > :max and h.disposed = false"
                + " and h.processingStatus not in (:finalStatuses)", Long.class)
                .setParameterList("runIds", runIds)
                .setParameter("max", maximumProcessingCount)
                .setParameterList("finalStatuses", FINAL_STATUSES)
                .list();
    }

    /**
     * The single-run form of getOverProcessed, with the same strictly-greater rule and the same
     * exclusion of final and disposed hits.
     */
    @Override
    public List<Long> getOverProcessedHits(Long runId, int maximumProcessingCount) {
        return getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId"
                + " and h.processesAttemptCount > :max and h.disposed = false"
                + " and h.processingStatus not in (:finalStatuses)", Long.class)
                .setParameter("runId", runId)
                .setParameter("max", maximumProcessingCount)
                .setParameterList("finalStatuses", FINAL_STATUSES)
                .list();
    }

    /**
     * Fetches at most one id instead of counting, so the check can stop at the first open,
     * undisposed hit.
     */
    @Override
    public boolean hasRunNotCompletedHit(Long runId) {
        return !getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId and h.disposed = false"
                + " and h.processingStatus not in (:finalStatuses)", Long.class)
                .setParameter("runId", runId)
                .setParameterList("finalStatuses", FINAL_STATUSES)
                .setMaxResults(1)
                .list().isEmpty();
    }

    /**
     * Passes only when every undisposed hit is in a final status. With advancedToNextStepCheck
     * set, it also fails while any DONE hit is unfinished or has a positive advancedNextStepCount.
     */
    @Override
    public boolean areAllHitsCompleted(Long runId, boolean advancedToNextStepCheck) {
        // A run with no undisposed hits passes both checks and counts as completed.
        if (hasRunNotCompletedHit(runId)) {
            return false;
        }
        if (!advancedToNextStepCheck) {
            return true;
        }
        // Completed hits must also have passed their results on to the next step.
        return getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId and h.disposed = false"
                + " and h.processingStatus = :done and (h.finished = false or h.advancedNextStepCount > 0)", Long.class)
                .setParameter("runId", runId)
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .setMaxResults(1)
                .list().isEmpty();
    }

    /**
     * Maps each found hit UUID to its external URL. Unknown UUIDs are absent from the map, and a
     * null URL is stored as a null value.
     */
    @Override
    public Map<String, String> fetchExternalUrls(List<String> hitUUIDs) {
        Map<String, String> result = new HashMap<>();
        if (hitUUIDs == null || hitUUIDs.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select h.uuid, h.externalURL from AwsHit h"
                + " where h.uuid in (:uuids)", Object[].class)
                .setParameterList("uuids", hitUUIDs)
                .list();
        for (Object[] row : rows) {
            result.put((String) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * Builds lightweight HitResultsDTOs from a column projection, covering only the run's hits
     * that have at least one assignment. The map is keyed by database id, and the LinkedHashMap
     * keeps the id order of the query.
     */
    @Override
    public Map<Long, HitResultsDTO> findWithAssignmentsOnlyByRunId(Long runId) {
        List<Object[]> rows = getSession().createQuery("select h.id, h.uuid, h.externalURL, h.processingStatus"
                + " from AwsHit h where h.run.id = :runId"
                + " and exists (select a.id from AwsHitAssignment a where a.awsHit.id = h.id) order by h.id",
                Object[].class)
                .setParameter("runId", runId)
                .list();
        Map<Long, HitResultsDTO> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            HitResultsDTO dto = new HitResultsDTO();
            dto.setId((Long) row[0]);
            // The DTO's hitId field receives the hit's UUID, not its numeric id.
            dto.setHitId((String) row[1]);
            dto.setExternalURL((String) row[2]);
            // A null status stays null instead of failing on name(). Otherwise the enum's name is
            // stored as text.
            dto.setProcessingStatus(row[3] == null ? null : ((AwsHitProcessingStatusEnum) row[3]).name());
            result.put((Long) row[0], dto);
        }
        return result;
    }

    /**
     * Counts the run's undisposed hits in the run-level active statuses, which include
     * WAITING_FOR_JOIN. A null run gives 0.
     */
    @Override
    public int getActiveHitCount(Run run, boolean moderationFlag) {
        if (run == null) {
            return 0;
        }
        // Under moderation, hits in review still count as active.
        List<AwsHitProcessingStatusEnum> statuses = new ArrayList<>(Arrays.asList(
                AwsHitProcessingStatusEnum.READY_TO_SUBMIT, AwsHitProcessingStatusEnum.WAITING_FOR_JOIN,
                AwsHitProcessingStatusEnum.SUBMITTED, AwsHitProcessingStatusEnum.REVIEWABLE,
                AwsHitProcessingStatusEnum.COMPLETING));
        if (moderationFlag) {
            statuses.add(AwsHitProcessingStatusEnum.REVIEWING);
        }
        Long count = getSession().createQuery("select count(h.id) from AwsHit h where h.run.id = :runId"
                + " and h.disposed = false and h.processingStatus in (:statuses)", Long.class)
                .setParameter("runId", run.getId())
                .setParameterList("statuses", statuses)
                .uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    /**
     * Counts by run UUID using ACTIVE_STATUSES. REVIEWING therefore always counts and
     * WAITING_FOR_JOIN never does, whatever the moderation setting.
     */
    @Override
    public int getActiveHitCountForStreaming(String runUuid) {
        Long count = getSession().createQuery("select count(h.id) from AwsHit h join h.run r"
                + " where r.uuid = :runUuid and h.disposed = false and h.processingStatus in (:statuses)", Long.class)
                .setParameter("runUuid", runUuid)
                .setParameterList("statuses", ACTIVE_STATUSES)
                .uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    /**
     * Pages through active hit ids in id order. first is a zero-based offset and max is the page
     * size: first 100 with max 50 gives the 101st to 150th ids. Pages stay consistent only while
     * the set does not change between calls.
     */
    @Override
    public List<Long> getActiveHitIdsByRunId(Long runId, int first, int max) {
        return getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId and h.disposed = false"
                + " and h.processingStatus in (:statuses) order by h.id", Long.class)
                .setParameter("runId", runId)
                .setParameterList("statuses", ACTIVE_STATUSES)
                .setFirstResult(first)
                .setMaxResults(max)
                .list();
    }

    /**
     * Returns live, undisposed hits in the given sandbox mode whose run is in an active run status
     * and whose run description belongs to the workforce. The inner join excludes runs without a
     * description.
     */
    @Override
    public List<AwsHit> getActiveHitsByWorkforceId(Long workforceId, boolean sandbox) {
        return getSession().createQuery("select h from AwsHit h join h.run r join r.description d"
                + " where d.workforce.id = :workforceId and h.sandboxInd = :sandbox and h.disposed = false"
                + " and h.processingStatus in (:statuses) and r.status in (:runStatuses)", AwsHit.class)
                .setParameter("workforceId", workforceId)
                .setParameter("sandbox", sandbox)
                .setParameterList("statuses", Arrays.asList(AwsHitProcessingStatusEnum.LIVE_STATUSES))
                .setParameterList("runStatuses", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    /**
     * Returns the hit at a zero-based position among all the run's hits in id order, disposed ones
     * included. Index 0 is the lowest id. A null or negative index, or one past the end, gives
     * null.
     */
    @Override
    public AwsHit getByIndexForRunId(Integer index, Long runId) {
        if (index == null || index < 0) {
            return null;
        }
        List<AwsHit> hits = getSession().createQuery("from AwsHit h where h.run.id = :runId order by h.id",
                AwsHit.class)
                .setParameter("runId", runId)
                .setFirstResult(index)
                .setMaxResults(1)
                .list();
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Uses the same positional lookup, but can count only hits with an assignment. The same index
     * can therefore name a different hit depending on onlyWithAnswers.
     */
    @Override
    public AwsHit getByRunIdAndIndex(Long runId, Integer index, Boolean onlyWithAnswers) {
        if (index == null || index < 0) {
            return null;
        }
        String hql = "from AwsHit h where h.run.id = :runId";
        // Only TRUE adds the filter; null behaves like false.
        if (Boolean.TRUE.equals(onlyWithAnswers)) {
            hql += " and exists (select a.id from AwsHitAssignment a where a.awsHit.id = h.id)";
        }
        List<AwsHit> hits = getSession().createQuery(hql + " order by h.id", AwsHit.class)
                .setParameter("runId", runId)
                .setFirstResult(index)
                .setMaxResults(1)
                .list();
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Pages the DONE hits of the given runs in id order, including disposed ones. Null or empty
     * run ids give an empty list.
     */
    @Override
    public List<AwsHit> getDoneHitsByRunIds(Collection<Long> runIds, int first, int maxResults) {
        if (runIds == null || runIds.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from AwsHit h where h.run.id in (:runIds) and h.processingStatus = :done"
                + " order by h.id", AwsHit.class)
                .setParameterList("runIds", runIds)
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .setFirstResult(first)
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * Returns hits in a final status that have at least one assignment still retracting. distinct
     * lists a hit once even with several such assignments, and offset and limit page over hits in
     * id order.
     */
    @Override
    public List<AwsHit> getFinishedHitsWithRetractingAssignments(int offset, int limit) {
        return getSession().createQuery("select distinct h from AwsHit h join h.awsHitAssignments a"
                + " where h.processingStatus in (:finalStatuses) and a.retractionStatus = :retracting"
                + " order by h.id", AwsHit.class)
                .setParameterList("finalStatuses", FINAL_STATUSES)
                .setParameter("retracting", AwsHitAssignmentRetractionStatus.RETRACTING)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .list();
    }

    /**
     * Returns hit ids, in pages and id order, that have an answer flagged for checking. The answer
     * must be neither marked correct nor given a correct input value.
     */
    @Override
    public List<Long> getHitIdsWithNotCheckedAnswers(Long useCaseId, int first, int max) {
        // Answers still to be checked belong to hits of the use case's campaigns.
        return getSession().createQuery("select distinct h.id from AwsHitAssignmentAnswer ans"
                + " join ans.awsHitAssignment a join a.awsHit h join h.run r join r.campaign c"
                + " where c.compositeWorkSetting.id = :useCaseId and ans.toCheckAnswer = true and ans.correct = false"
                + " and ans.correctInputValue is null order by h.id", Long.class)
                .setParameter("useCaseId", useCaseId)
                .setFirstResult(first)
                .setMaxResults(max)
                .list();
    }

    /**
     * Returns the run id and run status of the hit's run as a pair, or null when the hit is not
     * found.
     */
    @Override
    public Pair<Long, RunStatusEnum> getHitRunInfo(Long hitId) {
        List<Object[]> rows = getSession().createQuery("select r.id, r.status from AwsHit h join h.run r"
                + " where h.id = :id", Object[].class)
                .setParameter("id", hitId)
                .list();
        if (rows.isEmpty()) {
            return null;
        }
        return Pair.of((Long) rows.get(0)[0], (RunStatusEnum) rows.get(0)[1]);
    }

    /**
     * Applies the caller's criteria through buildCriteria, then groups by processing status.
     * countDistinct on id counts a hit once per group even if joins in the criteria repeat it.
     */
    @Override
    public Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(SimpleCriteriaBuilder criteria) {
        Criteria hibernateCriteria = buildCriteria(criteria, true);
        hibernateCriteria.setProjection(Projections.projectionList()
                .add(Projections.groupProperty("processingStatus"))
                .add(Projections.countDistinct("id")));
        @SuppressWarnings("unchecked")
        List<Object[]> rows = hibernateCriteria.list();
        return toStatusMap(rows);
    }

    /**
     * Gives the same status breakdown for runs named by UUID, with disposed hits included. No
     * UUIDs returns an empty map.
     */
    @Override
    public Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return new EnumMap<>(AwsHitProcessingStatusEnum.class);
        }
        List<Object[]> rows = getSession().createQuery("select h.processingStatus, count(h.id) from AwsHit h"
                + " join h.run r where r.uuid in (:uuids) group by h.processingStatus", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        return toStatusMap(rows);
    }

    /**
     * Turns (status, count) rows into an EnumMap, which iterates in enum declaration order.
     * Statuses with no hits are absent rather than mapped to 0.
     */
    private static Map<AwsHitProcessingStatusEnum, Long> toStatusMap(List<Object[]> rows) {
        Map<AwsHitProcessingStatusEnum, Long> result = new EnumMap<>(AwsHitProcessingStatusEnum.class);
        for (Object[] row : rows) {
            // Rows with a null status are dropped. Any Number count, whatever its concrete type,
            // is widened to long.
            if (row[0] != null) {
                result.put((AwsHitProcessingStatusEnum) row[0], ((Number) row[1]).longValue());
            }
        }
        return result;
    }

    /**
     * Returns the distinct native type ids of endpoint tasks whose crowd's license has the given
     * UUID, in the given sandbox mode and run statuses. Tasks without a type id are skipped, and
     * no statuses give an empty list.
     */
    @Override
    public List<String> getHitTypesByRuns(String licenseUUID, boolean sandbox, RunStatusEnum... statuses) {
        if (statuses == null || statuses.length == 0) {
            return new ArrayList<>();
        }
        return getSession().createQuery("select distinct et.nativeTypeId from EndpointTask et join et.run r"
                + " join et.crowd c join c.license l"
                + " where l.uuid = :licenseUUID and et.sandboxInd = :sandbox and r.status in (:statuses)"
                + " and et.nativeTypeId is not null", String.class)
                .setParameter("licenseUUID", licenseUUID)
                .setParameter("sandbox", sandbox)
                .setParameterList("statuses", Arrays.asList(statuses))
                .list();
    }

    /**
     * Maps each eligible hit id, in id order, to the distinct workers of its incomplete
     * assignments. A hit is eligible when it is undisposed, not flagged as processing and strictly
     * below the attempt limit. With a maximum of 3, a hit with 2 attempts is included and one with
     * 3 is not.
     */
    @Override
    public Map<Long, List<String>> getProcessableHitsWithWorkers(int maximumProcessingCount) {
        // Hits submitted to workers that have answers waiting for processing, and hits whose review
        // has ended, with the workers who answered them.
        List<Object[]> rows = getSession().createQuery("select h.id, a.workerNativeId from AwsHitAssignment a"
                + " join a.awsHit h where h.processingStatus in (:statuses) and h.disposed = false"
                + " and h.processing = false and h.processesAttemptCount < :max and a.completed = false"
                + " order by h.id", Object[].class)
                .setParameterList("statuses", Arrays.asList(AwsHitProcessingStatusEnum.SUBMITTED,
                        AwsHitProcessingStatusEnum.REVIEWABLE, AwsHitProcessingStatusEnum.COMPLETING))
                .setParameter("max", maximumProcessingCount)
                .list();
        Map<Long, List<String>> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            // A hit whose incomplete assignments all lack a worker id still appears, with an empty
            // list.
            List<String> workers = result.computeIfAbsent((Long) row[0], k -> new ArrayList<>());
            // The contains check removes repeat workers while keeping the order in which they were
            // first seen.
            if (row[1] != null && !workers.contains(row[1])) {
                workers.add((String) row[1]);
            }
        }
        return result;
    }

    /**
     * Loads the run's undisposed hits in the listed statuses that are unfinished, have a positive
     * advancedNextStepCount, or have an assignment READY_TO_STREAM. It then attaches each hit's
     * data item ids, keyed and ordered by hit id. Without moderation, REVIEWING hits are left out.
     */
    @Override
    public Map<Long, StreamableAwsHitDto> getReadyToProceedHits(Long runId, boolean moderationFlag) {
        List<AwsHitProcessingStatusEnum> statuses = new ArrayList<>(Arrays.asList(
                AwsHitProcessingStatusEnum.READY_TO_SUBMIT, AwsHitProcessingStatusEnum.SUBMITTED,
                AwsHitProcessingStatusEnum.REVIEWABLE, AwsHitProcessingStatusEnum.DONE));
        if (moderationFlag) {
            statuses.add(AwsHitProcessingStatusEnum.REVIEWING);
        }
        List<AwsHit> hits = getSession().createQuery("select h from AwsHit h join fetch h.run"
                + " where h.run.id = :runId and h.disposed = false and h.processingStatus in (:statuses)"
                + " and (h.finished = false or h.advancedNextStepCount > 0"
                + "   or exists (select a.id from AwsHitAssignment a where a.awsHit.id = h.id"
                + "     and a.streamingStatus = :readyToStream))"
                + " order by h.id", AwsHit.class)
                .setParameter("runId", runId)
                .setParameter("readyToStream", AssignmentStreamingStatus.READY_TO_STREAM)
                .setParameterList("statuses", statuses)
                .list();
        Map<Long, StreamableAwsHitDto> result = new LinkedHashMap<>();
        // Returning early keeps the second query from getting an empty IN list.
        if (hits.isEmpty()) {
            return result;
        }
        Map<Long, Set<Long>> itemIds = new HashMap<>();
        List<Long> hitIds = new ArrayList<>(hits.size());
        for (AwsHit hit : hits) {
            hitIds.add(hit.getId());
        }
        // All the hits' data item ids come from one batched query instead of one query per hit.
        List<Object[]> rows = getSession().createQuery("select i.hitId, i.id from HitSubmissionDataItem i"
                + " where i.hitId in (:hitIds) order by i.id", Object[].class)
                .setParameterList("hitIds", hitIds)
                .list();
        for (Object[] row : rows) {
            itemIds.computeIfAbsent((Long) row[0], k -> new HashSet<>()).add((Long) row[1]);
        }
        for (AwsHit hit : hits) {
            // A hit with no data items gets an empty set rather than null.
            result.put(hit.getId(), new StreamableAwsHitDto(hit, itemIds.getOrDefault(hit.getId(),
                    Collections.<Long>emptySet())));
        }
        return result;
    }

    /**
     * Returns the hit's run id and campaign id as a pair, or null when the hit is not found.
     */
    @Override
    public Pair<Long, Long> getRunIdAndCampaignIdByHitId(Long hitId) {
        List<Object[]> rows = getSession().createQuery("select r.id, r.campaign.id from AwsHit h join h.run r"
                + " where h.id = :id", Object[].class)
                .setParameter("id", hitId)
                .list();
        if (rows.isEmpty()) {
            return null;
        }
        return Pair.of((Long) rows.get(0)[0], (Long) rows.get(0)[1]);
    }

    /**
     * Groups hit ids by the UUID of their root run, using the run's own UUID when it has no root.
     * For example, hits 1 and 2 in a step run with root R and hit 3 in a standalone run S give R
     * to [1, 2] and S to [3].
     */
    @Override
    public Map<String, List<Long>> indexHitsByRootRunUuid(Collection<Long> hitIds) {
        Map<String, List<Long>> result = new HashMap<>();
        if (hitIds == null || hitIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select coalesce(r.rootRunUUID, r.uuid), h.id"
                + " from AwsHit h join h.run r where h.id in (:ids)", Object[].class)
                .setParameterList("ids", hitIds)
                .list();
        for (Object[] row : rows) {
            result.computeIfAbsent((String) row[0], k -> new ArrayList<>()).add((Long) row[1]);
        }
        return result;
    }

    /**
     * Maps each question id to the UUID of the hit named by its hitId column. Questions whose hit
     * is missing do not appear.
     */
    @Override
    public Map<Long, String> indexQuestionHitIds(Set<Long> questionIds) {
        Map<Long, String> result = new HashMap<>();
        if (questionIds == null || questionIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select q.id, h.uuid from AwsHitQuestion q, AwsHit h"
                + " where q.id in (:ids) and h.id = q.hitId", Object[].class)
                .setParameterList("ids", questionIds)
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * Maps each found hit id to its UUID. Ids that match no hit are absent.
     */
    @Override
    public Map<Long, String> loadHitUuids(Collection<Long> hitIds) {
        Map<Long, String> result = new HashMap<>();
        if (hitIds == null || hitIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select h.id, h.uuid from AwsHit h where h.id in (:ids)",
                Object[].class)
                .setParameterList("ids", hitIds)
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * Among the given hits, only DONE hits that are not yet finished become finished with
     * advancedNextStepCount 0. It returns the number changed, which is 0 for empty input.
     */
    @Override
    public int markNotAdvancedHitsAsProcessed(Collection<Long> hitIds) {
        if (hitIds == null || hitIds.isEmpty()) {
            return 0;
        }
        return getSession().createQuery("update AwsHit h set h.finished = true, h.advancedNextStepCount = 0"
                + " where h.id in (:ids) and h.processingStatus = :done and h.finished = false")
                .setParameterList("ids", hitIds)
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .executeUpdate();
    }

    /**
     * Sets the advanced count on every given hit, clamping a negative value to 0, so -2 is stored
     * as 0. Only DONE hits are marked finished; the others keep their current flag.
     */
    @Override
    public void markAdvancedToNextStepHits(Collection<Long> hitIds, int advancedNextStepCount) {
        if (hitIds == null || hitIds.isEmpty()) {
            return;
        }
        getSession().createQuery("update AwsHit h set h.advancedNextStepCount = :count,"
                + " h.finished = case when h.processingStatus = :done then true else h.finished end"
                + " where h.id in (:ids)")
                .setParameter("count", Math.max(0, advancedNextStepCount))
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .setParameterList("ids", hitIds)
                .executeUpdate();
    }

    /**
     * Moves the run's hits in a pending status to the given status and saves the old status in
     * prevProcessingStatus. Hits already in the target status are skipped, so their saved previous
     * status is not overwritten with the target itself. Returns the number of rows changed.
     */
    @Override
    public int updateNotSubmittedRunHitsStatus(Long runId, AwsHitProcessingStatusEnum status) {
        return getSession().createQuery("update AwsHit h set h.prevProcessingStatus = h.processingStatus,"
                + " h.processingStatus = :status where h.run.id = :runId and h.processingStatus in (:pending)"
                + " and h.processingStatus <> :status")
                .setParameter("status", status)
                .setParameter("runId", runId)
                .setParameterList("pending", Arrays.asList(AwsHitProcessingStatusEnum.PENDING_STATUSES))
                .executeUpdate();
    }

    /**
     * Clears finished and advancedNextStepCount for every hit of the run with this UUID, disposed
     * ones included. An unknown UUID changes nothing.
     */
    @Override
    public void resetHitPropagationForRun(String runUuid) {
        getSession().createQuery("update AwsHit h set h.advancedNextStepCount = 0, h.finished = false"
                + " where h.run.id in (select r.id from Run r where r.uuid = :runUuid)")
                .setParameter("runUuid", runUuid)
                .executeUpdate();
    }

    /**
     * Puts the UUID of the neighbouring hit in the same run into result, under "next" or "prev".
     * For hit 10 with siblings 8, 9 and 12, next gives 12 and prev gives 9. At either end the
     * value is null.
     */
    @Override
    public void setData(Map<String, String> result, Boolean isNext, AwsHit hit, Boolean onlyWithAnswers) {
        // A null isNext is treated as a request for the previous hit.
        boolean next = Boolean.TRUE.equals(isNext);
        // Only the comparison operator and the sort direction are spliced into the HQL; the values
        // stay bound parameters.
        String hql = "select h.uuid from AwsHit h where h.run.id = :runId and h.id " + (next ? ">" : "<") + " :id";
        if (Boolean.TRUE.equals(onlyWithAnswers)) {
            hql += " and exists (select a.id from AwsHitAssignment a where a.awsHit.id = h.id)";
        }
        hql += " order by h.id " + (next ? "asc" : "desc");
        List<String> uuids = getSession().createQuery(hql, String.class)
                .setParameter("runId", hit.getRun().getId())
                .setParameter("id", hit.getId())
                .setMaxResults(1)
                .list();
        result.put(next ? "next" : "prev", uuids.isEmpty() ? null : uuids.get(0));
    }

    /**
     * Stores the release date as epoch milliseconds. A null date stores 0.
     */
    @Override
    public void updateMinimumExecutionDate(Long hitId, Date releaseDate) {
        // A hit is not executed before its release date: the date is kept as its last processing time.
        getSession().createQuery("update AwsHit h set h.lastProcessingTime = :time where h.id = :id")
                .setParameter("time", releaseDate == null ? 0L : releaseDate.getTime())
                .setParameter("id", hitId)
                .executeUpdate();
    }

    /**
     * Moves undisposed hits in the given sandbox mode from fromStatus to toStatus, keeping the old
     * status in prevProcessingStatus. Only hits referenced by at least one REVIEWABLE endpoint
     * task are moved.
     */
    @Override
    public void updateProcessableHitsStatus(AwsHitProcessingStatusEnum fromStatus, AwsHitProcessingStatusEnum toStatus,
            boolean sandbox) {
        // Hits move on once the task linked to them is reviewable on the endpoint.
        getSession().createQuery("update AwsHit h set h.prevProcessingStatus = h.processingStatus,"
                + " h.processingStatus = :toStatus where h.processingStatus = :fromStatus"
                + " and h.sandboxInd = :sandbox and h.disposed = false and h.id in (select et.awsHit.id"
                + " from EndpointTask et where et.status = :reviewable)")
                .setParameter("toStatus", toStatus)
                .setParameter("fromStatus", fromStatus)
                .setParameter("sandbox", sandbox)
                .setParameter("reviewable", EndpointTaskStatusEnum.REVIEWABLE)
                .executeUpdate();
    }

    /**
     * Returns the first free live hit of the run in sort-index order, or null when there is none.
     */
    @Override
    public AwsHit getActiveNotLinkedHitByRunId(Long runId) {
        return getNotLinkedByStatuses(runId, AwsHitProcessingStatusEnum.LIVE_STATUSES);
    }

    /**
     * Maps each machine run to its root run UUID, or to its own UUID when it has no root. The run
     * must have a ready, undisposed hit and be ready to process, machine-processing or processing.
     */
    @Override
    public Map<Long, String> findRunIdsWithNotSubmittedHit() {
        List<Object[]> rows = getSession().createQuery("select distinct r.id, coalesce(r.rootRunUUID, r.uuid) from AwsHit h join h.run r"
                + " where r.executingType = :machine and r.status in (:runStatuses)"
                + " and h.processingStatus = :ready and h.disposed = false", Object[].class)
                .setParameter("machine", com.zallero.requester.model.enums.ExecutingTypeEnum.MACHINE)
                .setParameterList("runStatuses", EnumSet.of(RunStatusEnum.READY_TO_PROCESS,
                        RunStatusEnum.MACHINE_PROCESSING, RunStatusEnum.PROCESSING))
                .setParameter("ready", AwsHitProcessingStatusEnum.READY_TO_SUBMIT)
                .list();
        Map<Long, String> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * The machine run's hits waiting to be sent are handed to the bots: they become submitted.
     */
    @Override
    public void updateMachineHitsStatusToSubmitted(Long runId) {
        // Stamps each moved hit as submitted with the current time as its submission date, and
        // keeps READY_TO_SUBMIT in prevProcessingStatus. Only ready, undisposed hits of the run
        // change.
        getSession().createQuery("update AwsHit h set h.prevProcessingStatus = h.processingStatus,"
                + " h.processingStatus = :submitted, h.submitted = true, h.submissionDate = :now"
                + " where h.run.id = :runId and h.processingStatus = :ready and h.disposed = false")
                .setParameter("submitted", AwsHitProcessingStatusEnum.SUBMITTED)
                .setParameter("now", new Date())
                .setParameter("runId", runId)
                .setParameter("ready", AwsHitProcessingStatusEnum.READY_TO_SUBMIT)
                .executeUpdate();
    }
}
