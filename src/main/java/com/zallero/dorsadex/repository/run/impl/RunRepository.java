/*
 * Reads and updates runs and their hits with HQL through the session from getSession, so all
 * methods see the same persistence context. Runs form business processes: a root run's rootRunUUID
 * is null or equal to its own uuid, and a step run's rootRunUUID names its root. ROOT_CONDITION
 * and the many rootRunUUID filters rely on this layout. Bulk updates leave entities already loaded
 * in the session as they were, except the counter updates, which go through updateRunCounter so
 * that a loaded Run is patched too. Many methods return an empty result for an empty id, uuid or
 * status set without querying, which keeps an empty IN list out of HQL.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.run.RunProcessUuidPair;
import com.zallero.dorsadex.repository.run.dto.RunExpirationInfoDTO;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class RunRepository extends GenericRepository<Run, Long> implements IRunRepository {

    /**
     * Matches runs that are process roots or standalone: either rootRunUUID is null or it equals
     * the run's own uuid. The text is spliced into HQL with the alias r, so every query using it
     * must call its Run alias r.
     */
    private static final String ROOT_CONDITION = "(r.rootRunUUID is null or r.rootRunUUID = r.uuid)";

    /**
     * Hit statuses after which a hit needs no more work. Queries treat a hit in any other status
     * as still open, for example when deciding whether a machine run is complete or a human run is
     * stuck.
     */
    private static final List<AwsHitProcessingStatusEnum> FINAL_HIT_STATUSES =
            Arrays.asList(AwsHitProcessingStatusEnum.DONE, AwsHitProcessingStatusEnum.FORCE_ENDED);

    /**
     * Composite root runs whose start date lies in the half-open range from dateFrom up to but not
     * including dateTo, oldest first. A run starting exactly at dateTo belongs to the next range,
     * so back-to-back ranges neither overlap nor count a run twice.
     */
    @Override
    public List<Run> findBusinessProcessRootRunsCreatedBetweenDate(Date dateFrom, Date dateTo) {
        return getSession().createQuery("from Run r where r.executingType = :composite and " + ROOT_CONDITION
                + " and r.startDate >= :dateFrom and r.startDate < :dateTo order by r.startDate", Run.class)
                .setParameter("composite", ExecutingTypeEnum.COMPOSITE)
                .setParameter("dateFrom", dateFrom)
                .setParameter("dateTo", dateTo)
                .list();
    }

    /**
     * Root runs in any of the given statuses, ordered by id. With an endDate, only runs that ended
     * strictly before it are returned; with a null endDate any end date matches, including none.
     */
    @Override
    public List<Run> findRootRunsByEndDateAndStatuses(Date endDate, RunStatusEnum... statuses) {
        // Passing no statuses means no result rather than no filter, and it keeps an empty IN list
        // out of the query.
        if (statuses == null || statuses.length == 0) {
            return new ArrayList<>();
        }
        String hql = "from Run r where " + ROOT_CONDITION + " and r.status in (:statuses)";
        if (endDate != null) {
            hql += " and r.endDate < :endDate";
        }
        Query<Run> query = getSession().createQuery(hql + " order by r.id", Run.class)
                .setParameterList("statuses", Arrays.asList(statuses));
        // The endDate clause and its binding must stay under the same condition, because Hibernate
        // fails on a named parameter that is left unbound or bound without its clause.
        if (endDate != null) {
            query.setParameter("endDate", endDate);
        }
        return query.list();
    }

    /**
     * setMaxResults(1) stops at the first open, undisposed hit. An empty list means complete,
     * which also holds for a run with no hits or with only disposed ones.
     */
    @Override
    public boolean isMachineRunCompleted(Long runId) {
        // A machine run is complete when none of its hits is still waiting for or under processing.
        return getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId and h.disposed = false"
                + " and h.processingStatus not in (:finalStatuses)", Long.class)
                .setParameter("runId", runId)
                .setParameterList("finalStatuses", FINAL_HIT_STATUSES)
                .setMaxResults(1)
                .list().isEmpty();
    }

    /**
     * Marks as disposed the run's hits that were never submitted and are still in a pending
     * status. Submitted hits and hits in other statuses keep their state, and hits already loaded
     * in the session are not changed.
     */
    @Override
    public void disableUnsubmittedHitsForRun(Long runId) {
        getSession().createQuery("update AwsHit h set h.disposed = true where h.run.id = :runId"
                + " and h.submitted = false and h.processingStatus in (:pending)")
                .setParameter("runId", runId)
                .setParameterList("pending", Arrays.asList(AwsHitProcessingStatusEnum.PENDING_STATUSES))
                .executeUpdate();
    }

    /**
     * One random token is generated per call and shared by all tasks updated in that call. Tasks
     * that already hold a token keep it, so a second call only tags tasks that became live since
     * the first.
     */
    @Override
    public void extend(Long runId) {
        // The live endpoint tasks of the run get an extend token; the marketplace job extends the
        // tasks carrying one.
        getSession().createQuery("update EndpointTask et set et.extendToken = :token where et.run.id = :runId"
                + " and et.extendToken is null and et.status in (:live)")
                .setParameter("token", UUID.randomUUID().toString())
                .setParameter("runId", runId)
                .setParameterList("live", Arrays.asList(
                        com.zallero.requester.model.enums.EndpointTaskStatusEnum.LIVE_STATUSES))
                .executeUpdate();
    }

    /**
     * Counts the run's DONE hits, including disposed ones, and stores the number through
     * updateRunCounter. A count without grouping returns 0 rather than null for a run without
     * hits, so done is not null here.
     */
    @Override
    public void updateRunCompletedHitCount(Long runId) {
        Long done = getSession().createQuery("select count(h.id) from AwsHit h where h.run.id = :runId"
                + " and h.processingStatus = :done", Long.class)
                .setParameter("runId", runId)
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .uniqueResult();
        // The property name goes to updateRunCounter as is; that method splices it into HQL and
        // looks it up in the Run metamodel, so it must match the mapped property exactly.
        updateRunCounter(runId, "competedSubmissions", done.intValue());
    }

    /**
     * Sets the flag on the run that owns the hit, found by a subquery. An unknown hit id updates
     * no row, and a Run already loaded in the session keeps its old flag.
     */
    @Override
    public void updateRunProcessingIssueStatusByHit(Long hitId, boolean hasProcessingIssues) {
        getSession().createQuery("update Run r set r.hasProcessingIssues = :issues"
                + " where r.id = (select h.run.id from AwsHit h where h.id = :hitId)")
                .setParameter("issues", hasProcessingIssues)
                .setParameter("hitId", hitId)
                .executeUpdate();
    }

    @Override
    public void updateRunTotalAssignmentCount(Long runId) {
        // The total of a run's submissions is the number of its hits still in use; the completed
        // ones are counted by updateRunCompletedHitCount.
        Long hits = getSession().createQuery("select count(h.id) from AwsHit h where h.run.id = :runId"
                + " and h.disposed = false", Long.class)
                .setParameter("runId", runId)
                .uniqueResult();
        // Disposed hits are left out, so disposing hits, as disableUnsubmittedHitsForRun does,
        // lowers this total once it is recomputed.
        updateRunCounter(runId, "submissionSize", hits.intValue());
    }

    /**
     * Counts distinct worker native ids across all assignments of the run's hits, so a worker with
     * several assignments counts once; assignments by w1, w1 and w2 give 2.
     */
    @Override
    public void updateRunWorkerCount(Long runId) {
        Long workers = getSession().createQuery("select count(distinct a.workerNativeId) from AwsHitAssignment a"
                + " where a.awsHit.run.id = :runId", Long.class)
                .setParameter("runId", runId)
                .uniqueResult();
        updateRunCounter(runId, "workerCount", workers);
    }

    /**
     * Stores a counter in the run's row and in the run the session holds, if any, as if read from
     * the row: a later save of that run neither writes the old value back nor is caused by the new one.
     */
    private void updateRunCounter(Long runId, String property, Object value) {
        // The bulk update writes the row directly and leaves entities the session has loaded
        // untouched, which is why the steps below patch a loaded copy by hand.
        getSession().createQuery("update Run r set r." + property + " = :value where r.id = :runId")
                .setParameter("value", value)
                .setParameter("runId", runId)
                .executeUpdate();
        // The session is cast to SessionImplementor to reach Hibernate's persistence context and
        // entity persisters.
        SessionImplementor session = (SessionImplementor) getSession();
        EntityPersister persister = session.getEntityPersister(Run.class.getName(), null);
        // getEntity only looks in the persistence context and does not load the run. A run not yet
        // loaded in this session is skipped, and it reads the new value from the row when it is
        // loaded later.
        Object run = session.getPersistenceContext().getEntity(session.generateEntityKey(runId, persister));
        if (run != null) {
            // The metamodel index is the property's position both in the persister's value array
            // and in the entry's loaded state, so one index serves both writes.
            int index = persister.getEntityMetamodel().getPropertyIndex(property);
            persister.setPropertyValue(run, index, value);
            Object[] loadedState = session.getPersistenceContext().getEntry(run).getLoadedState();
            // When the entry keeps no loaded-state snapshot, only the entity value is set and the
            // array write is skipped.
            if (loadedState != null) {
                loadedState[index] = value;
            }
        }
    }

    /**
     * Returns the distinct root uuids of the affected processes, plus the number of affected step
     * runs. A process is skipped when its root run belongs to processCampaign. With a null
     * processCampaign the id -1 is bound, which excludes no root unless a campaign has that id.
     * For example, step runs 10 and 11 under root P1 and 12 under P2 give ([P1, P2], 3).
     */
    @Override
    public Pair<List<String>, Integer> getAffectedByOverwriteProcessUuids(Collection<Campaign> stepCampaigns,
            Campaign processCampaign) {
        List<Long> stepCampaignIds = ids(stepCampaigns);
        // An empty collection, or one whose campaigns all lack ids, returns ([], 0) without a
        // query, which also keeps the IN list from being empty.
        if (stepCampaignIds.isEmpty()) {
            return Pair.of(new ArrayList<String>(), 0);
        }
        // Step runs of other active business processes that run one of the overwritten campaigns.
        List<Object[]> rows = getSession().createQuery("select r.rootRunUUID, r.id from Run r"
                + " where r.campaign.id in (:stepCampaignIds) and r.campaignMap is not null"
                + " and r.status in (:active) and r.rootRunUUID is not null and r.rootRunUUID <> r.uuid"
                + " and not exists (select root.id from Run root where root.uuid = r.rootRunUUID"
                + "   and root.campaign.id = :processCampaignId)", Object[].class)
                .setParameterList("stepCampaignIds", stepCampaignIds)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .setParameter("processCampaignId", processCampaign == null ? -1L : processCampaign.getId())
                .list();
        return toUuidsAndCount(rows);
    }

    /**
     * Has the same result shape as getAffectedByOverwriteProcessUuids, but covers active root runs
     * without a campaign map. Each uuid therefore names a run of its own, and the count equals the
     * number of matched runs.
     */
    @Override
    public Pair<List<String>, Integer> getAffectedByOverwriteTaskUuids(Collection<Campaign> stepCampaigns,
            Campaign processCampaign) {
        List<Long> stepCampaignIds = ids(stepCampaigns);
        if (stepCampaignIds.isEmpty()) {
            return Pair.of(new ArrayList<String>(), 0);
        }
        // Standalone tasks (not steps of a business process) that run one of the overwritten campaigns.
        List<Object[]> rows = getSession().createQuery("select r.uuid, r.id from Run r"
                + " where r.campaign.id in (:stepCampaignIds) and r.campaignMap is null and " + ROOT_CONDITION
                + " and r.status in (:active)", Object[].class)
                .setParameterList("stepCampaignIds", stepCampaignIds)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
        return toUuidsAndCount(rows);
    }

    /**
     * Collapses rows of (uuid, id) into distinct uuids in first-seen order plus the raw row count;
     * rows (A,1), (A,2), (B,3) give ([A, B], 3).
     */
    private static Pair<List<String>, Integer> toUuidsAndCount(List<Object[]> rows) {
        List<String> uuids = new ArrayList<>();
        for (Object[] row : rows) {
            if (!uuids.contains(row[0])) {
                uuids.add((String) row[0]);
            }
        }
        return Pair.of(uuids, rows.size());
    }

    /**
     * Collects campaign ids, skipping null campaigns and campaigns whose id is null; a null
     * collection gives an empty list.
     */
    private static List<Long> ids(Collection<Campaign> campaigns) {
        List<Long> ids = new ArrayList<>();
        if (campaigns != null) {
            for (Campaign campaign : campaigns) {
                if (campaign != null && campaign.getId() != null) {
                    ids.add(campaign.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Clears validWorkflow on the parent campaign of every non-deleted campaign map that points at
     * the step campaign. Maps marked deleted leave their parent as it is.
     */
    @Override
    public void updateAffectedBusinessProcessCampaignsByStepOverwrite(Long stepCampaignId) {
        // The business processes using the overwritten step campaign must be validated again.
        getSession().createQuery("update Campaign c set c.validWorkflow = false"
                + " where c.id in (select m.parent.id from CampaignMap m where m.campaign.id = :stepCampaignId"
                + "   and m.deleted = false)")
                .setParameter("stepCampaignId", stepCampaignId)
                .executeUpdate();
    }

    /**
     * Reads the attempt limit from the description of the hit's run. The result is null when the
     * hit doesn't exist, when its run has no description (the joins are inner), or when the limit
     * itself is null. Reading a list and taking the first row avoids uniqueResult's exception when
     * several rows come back.
     */
    @Override
    public Integer getHitRunAttemptsThreshold(Long hitId) {
        List<Integer> result = getSession().createQuery("select d.maximumProcessingCount from AwsHit h"
                + " join h.run r join r.description d where h.id = :hitId", Integer.class)
                .setParameter("hitId", hitId)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Ids of the campaign's runs in the given statuses, in id order. A null or empty status
     * collection returns an empty list rather than all runs, whereas getByCampaignId treats an
     * empty status set as no filter.
     */
    @Override
    public List<Long> findRunIdsByCampaign(Long campaignId, Collection<RunStatusEnum> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("select r.id from Run r where r.campaign.id = :campaignId"
                + " and r.status in (:statuses) order by r.id", Long.class)
                .setParameter("campaignId", campaignId)
                .setParameterList("statuses", statuses)
                .list();
    }

    /**
     * Active runs pointing at the root uuid, in id order. The root run itself is included only
     * when its rootRunUUID equals its own uuid, not when it is null.
     */
    @Override
    public List<Run> findActiveRunsByRootRunUUID(String rootRunUuid) {
        return getSession().createQuery("from Run r where r.rootRunUUID = :root and r.status in (:active)"
                + " order by r.id", Run.class)
                .setParameter("root", rootRunUuid)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    /**
     * Non-deleted runs whose rootRunUUID is one of the given roots. As in
     * findActiveRunsByRootRunUUID, a root whose rootRunUUID is its own uuid appears among its own
     * children.
     */
    @Override
    public List<Run> getChildren(Collection<String> rootRunUuids) {
        if (rootRunUuids == null || rootRunUuids.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from Run r where r.rootRunUUID in (:roots)"
                + " and r.status not in (:deleted) order by r.id", Run.class)
                .setParameterList("roots", rootRunUuids)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .list();
    }

    /**
     * Builds an HQL filter from whichever arguments are set. A null or empty argument adds no
     * clause, so an empty uuid list does not narrow the result, and a call with every argument
     * null returns every run.
     */
    @Override
    public List<Run> getRunsByUUIDs(List<String> runUUIDs, List<String> campaignUUIDs, Calendar startTimeLeft,
            Calendar startTimeRight, Calendar endTimeLeft, Calendar endTimeRight, String status, String campaignType,
            Boolean isRootRunsOnly) {
        // The left join keeps runs without a campaign unless a campaign uuid or type filter is
        // given, and the always-true 1 = 1 lets every optional clause start with and.
        StringBuilder hql = new StringBuilder("select r from Run r left join r.campaign c where 1 = 1");
        Map<String, Object> params = new HashMap<>();
        if (runUUIDs != null && !runUUIDs.isEmpty()) {
            hql.append(" and r.uuid in (:runUUIDs)");
            params.put("runUUIDs", runUUIDs);
        }
        if (campaignUUIDs != null && !campaignUUIDs.isEmpty()) {
            hql.append(" and c.uuid in (:campaignUUIDs)");
            params.put("campaignUUIDs", campaignUUIDs);
        }
        // Calendar bounds are converted to Dates. Both the start range and the end range are
        // inclusive at each end.
        if (startTimeLeft != null) {
            hql.append(" and r.startDate >= :startTimeLeft");
            params.put("startTimeLeft", startTimeLeft.getTime());
        }
        if (startTimeRight != null) {
            hql.append(" and r.startDate <= :startTimeRight");
            params.put("startTimeRight", startTimeRight.getTime());
        }
        if (endTimeLeft != null) {
            hql.append(" and r.endDate >= :endTimeLeft");
            params.put("endTimeLeft", endTimeLeft.getTime());
        }
        if (endTimeRight != null) {
            hql.append(" and r.endDate <= :endTimeRight");
            params.put("endTimeRight", endTimeRight.getTime());
        }
        if (StringUtils.isNotBlank(status)) {
            hql.append(" and r.status = :status");
            // Status text is trimmed and upper-cased before the enum lookup, so " processing "
            // matches PROCESSING. An unknown name makes valueOf throw IllegalArgumentException
            // before any query runs; campaignType below follows the same rule.
            params.put("status", RunStatusEnum.valueOf(status.trim().toUpperCase()));
        }
        if (StringUtils.isNotBlank(campaignType)) {
            hql.append(" and c.type = :campaignType");
            params.put("campaignType", CampaignType.valueOf(campaignType.trim().toUpperCase()));
        }
        if (Boolean.TRUE.equals(isRootRunsOnly)) {
            hql.append(" and ").append(ROOT_CONDITION);
        }
        hql.append(" order by r.id");
        Query<Run> query = getSession().createQuery(hql.toString(), Run.class);
        // Parameters are bound from the map in whatever order it iterates. Collections need
        // setParameterList for their IN clauses, and all other values go through setParameter.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof Collection) {
                query.setParameterList(param.getKey(), (Collection<?>) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        return query.list();
    }

    /**
     * Maps each machine run id in the given statuses to its process uuid: the root uuid, or the
     * run's own uuid when rootRunUUID is null. The LinkedHashMap keeps ascending id order, and
     * passing no statuses returns an empty map.
     */
    @Override
    public Map<Long, String> findMachineRunsByStatuses(RunStatusEnum... statuses) {
        Map<Long, String> result = new LinkedHashMap<>();
        if (statuses == null || statuses.length == 0) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select r.id, coalesce(r.rootRunUUID, r.uuid) from Run r"
                + " where r.executingType = :machine and r.status in (:statuses) order by r.id", Object[].class)
                .setParameter("machine", ExecutingTypeEnum.MACHINE)
                .setParameterList("statuses", Arrays.asList(statuses))
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * Returns the run with the highest id among the campaign's non-deleted runs, and only while
     * the campaign is active and not deleted; otherwise null.
     */
    @Override
    public Run findLastRunByActiveCampaign(Long campaignId) {
        return first(getSession().createQuery("select r from Run r join r.campaign c where c.id = :campaignId"
                + " and c.active = true and c.deleted = false and r.status not in (:deleted)"
                + " order by r.id desc", Run.class)
                .setParameter("campaignId", campaignId)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES));
    }

    /**
     * Same as the id overload, but the campaign is matched by its uuid.
     */
    @Override
    public Run findLastRunByActiveCampaign(String campaignUUID) {
        return first(getSession().createQuery("select r from Run r join r.campaign c where c.uuid = :campaignUuid"
                + " and c.active = true and c.deleted = false and r.status not in (:deleted)"
                + " order by r.id desc", Run.class)
                .setParameter("campaignUuid", campaignUUID)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES));
    }

    /**
     * Limits the query to one row and returns that row or null, so callers get null for no match
     * instead of uniqueResult's exception on several rows. The query's order by decides which row
     * comes first.
     */
    private static <E> E first(Query<E> query) {
        List<E> result = query.setMaxResults(1).list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Maps each given root uuid to one non-deleted final-results step run under it, skipping the
     * root itself; roots without such a step are absent.
     */
    @Override
    public BiMap<String, String> getExistingFinalStepUuidsByRootRunUuids(Set<String> rootRunUUIDs) {
        BiMap<String, String> result = HashBiMap.create();
        if (rootRunUUIDs == null || rootRunUUIDs.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select r.rootRunUUID, r.uuid from Run r join r.campaignMap m"
                + " where r.rootRunUUID in (:roots) and r.rootRunUUID <> r.uuid and m.finalResultsStep = true"
                + " and r.status not in (:deleted) order by r.id", Object[].class)
                .setParameterList("roots", rootRunUUIDs)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .list();
        for (Object[] row : rows) {
            // The first step by id wins for a root. The value check matters because HashBiMap.put
            // throws when a value is already bound to another key. For example, root R with final
            // steps s1 (id 4) and s2 (id 9) maps to s1.
            if (!result.containsKey(row[0]) && !result.containsValue(row[1])) {
                result.put((String) row[0], (String) row[1]);
            }
        }
        return result;
    }

    /**
     * Returns the campaign's runs in id order. Both dates bound the start date inclusively, and a
     * null or empty status set means no status filter.
     */
    @Override
    public List<Run> getByCampaignId(Long campaignId, Date startDate, Date endDate, Set<RunStatusEnum> statuses) {
        StringBuilder hql = new StringBuilder("from Run r where r.campaign.id = :campaignId");
        if (startDate != null) {
            hql.append(" and r.startDate >= :startDate");
        }
        if (endDate != null) {
            hql.append(" and r.startDate <= :endDate");
        }
        boolean byStatus = statuses != null && !statuses.isEmpty();
        if (byStatus) {
            hql.append(" and r.status in (:statuses)");
        }
        Query<Run> query = getSession().createQuery(hql.append(" order by r.id").toString(), Run.class)
                .setParameter("campaignId", campaignId);
        if (startDate != null) {
            query.setParameter("startDate", startDate);
        }
        if (endDate != null) {
            query.setParameter("endDate", endDate);
        }
        if (byStatus) {
            query.setParameterList("statuses", statuses);
        }
        return query.list();
    }

    /**
     * Returns root runs matching the optional filters built by statusFilter, in id order. The
     * startDate filter never applies here because null is passed for it.
     */
    @Override
    public List<Run> getRunsWithStatuses(ExecutingTypeEnum executingType, Boolean isSandbox,
            RunStatusEnum... statuses) {
        Query<Run> query = getSession().createQuery("from Run r where " + statusFilter(executingType, isSandbox,
                null, statuses) + " order by r.id", Run.class);
        bindStatusFilter(query, executingType, isSandbox, null, statuses);
        return query.list();
    }

    /**
     * Counts root runs matching the same filters plus an optional minimum start date. A count
     * without grouping yields one row, so uniqueResult returns the number.
     */
    @Override
    public Long getRunsCountWithStatuses(ExecutingTypeEnum executingType, Boolean isSandbox, Date startDate,
            RunStatusEnum... statuses) {
        Query<Long> query = getSession().createQuery("select count(r.id) from Run r where "
                + statusFilter(executingType, isSandbox, startDate, statuses), Long.class);
        bindStatusFilter(query, executingType, isSandbox, startDate, statuses);
        return query.uniqueResult();
    }

    /**
     * Builds the where clause from ROOT_CONDITION plus one clause per set filter. bindStatusFilter
     * must bind exactly the parameters named here under the same conditions, or the query fails on
     * an unbound or unknown parameter.
     */
    private static String statusFilter(ExecutingTypeEnum executingType, Boolean isSandbox, Date startDate,
            RunStatusEnum... statuses) {
        StringBuilder where = new StringBuilder(ROOT_CONDITION);
        if (executingType != null) {
            where.append(" and r.executingType = :executingType");
        }
        if (isSandbox != null) {
            where.append(" and r.sandboxInd = :sandbox");
        }
        if (startDate != null) {
            where.append(" and r.startDate >= :startDate");
        }
        if (statuses != null && statuses.length > 0) {
            where.append(" and r.status in (:statuses)");
        }
        return where.toString();
    }

    /**
     * Binds the parameters that statusFilter named. Null or empty statuses add neither a clause
     * nor a binding, so every status matches.
     */
    private static void bindStatusFilter(Query<?> query, ExecutingTypeEnum executingType, Boolean isSandbox,
            Date startDate, RunStatusEnum... statuses) {
        if (executingType != null) {
            query.setParameter("executingType", executingType);
        }
        if (isSandbox != null) {
            query.setParameter("sandbox", isSandbox);
        }
        if (startDate != null) {
            query.setParameter("startDate", startDate);
        }
        if (statuses != null && statuses.length > 0) {
            query.setParameterList("statuses", Arrays.asList(statuses));
        }
    }

    /**
     * For each run, finds the earliest expiration date among its hits that are in use, not yet
     * expired and in a live status; runs without such hits are absent from the map.
     */
    @Override
    public Map<Long, Date> getExpirationDates(Long... runIds) {
        Map<Long, Date> result = new HashMap<>();
        if (runIds == null || runIds.length == 0) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select h.run.id, min(h.expirationDate) from AwsHit h"
                + " where h.run.id in (:runIds) and h.disposed = false and h.expired = false"
                + " and h.processingStatus in (:live) group by h.run.id", Object[].class)
                .setParameterList("runIds", Arrays.asList(runIds))
                .setParameterList("live", Arrays.asList(AwsHitProcessingStatusEnum.LIVE_STATUSES))
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (Date) row[1]);
        }
        return result;
    }

    /**
     * Combines getExpirationDates with a count of each run's expired hits, including disposed
     * ones, and lists a run when it has either. For example, run 3 with earliest live date D and 2
     * expired hits gives (3, D, 2), run 4 with only 1 expired hit gives (4, null, 1), and a run
     * with neither is absent.
     */
    @Override
    public Map<Long, RunExpirationInfoDTO> getExpirationInfo(Long... runIds) {
        Map<Long, RunExpirationInfoDTO> result = new HashMap<>();
        if (runIds == null || runIds.length == 0) {
            return result;
        }
        Map<Long, Date> dates = getExpirationDates(runIds);
        List<Object[]> rows = getSession().createQuery("select h.run.id, count(h.id) from AwsHit h"
                + " where h.run.id in (:runIds) and h.expired = true group by h.run.id", Object[].class)
                .setParameterList("runIds", Arrays.asList(runIds))
                .list();
        Map<Long, Integer> expired = new HashMap<>();
        for (Object[] row : rows) {
            // The count is read through Number, so any numeric type the count comes back as
            // converts to an int.
            expired.put((Long) row[0], ((Number) row[1]).intValue());
        }
        for (Long runId : runIds) {
            if (dates.containsKey(runId) || expired.containsKey(runId)) {
                Integer count = expired.get(runId);
                result.put(runId, new RunExpirationInfoDTO(runId, dates.get(runId), count == null ? 0 : count));
            }
        }
        return result;
    }

    /**
     * True when any run under the root is in a processing status, including a root whose
     * rootRunUUID is its own uuid; the query stops at the first match.
     */
    @Override
    public boolean compositeRunHasActiveRuns(String rootRunUuid) {
        return !getSession().createQuery("select r.id from Run r where r.rootRunUUID = :root"
                + " and r.status in (:processing)", Long.class)
                .setParameter("root", rootRunUuid)
                .setParameterList("processing", RunStatusEnum.PROCESSING_STATUSES)
                .setMaxResults(1)
                .list().isEmpty();
    }

    /**
     * Uuids of the campaign's root runs in an active status, in id order.
     */
    @Override
    public List<String> findActiveProcessesRootRuns(Long campaignId) {
        return getSession().createQuery("select r.uuid from Run r where r.campaign.id = :campaignId and "
                + ROOT_CONDITION + " and r.status in (:active) order by r.id", String.class)
                .setParameter("campaignId", campaignId)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    /**
     * Uuids of active runs whose campaign is flagged for moderation, in id order.
     */
    @Override
    public List<String> findModerationCampaignRunUuids() {
        return getSession().createQuery("select r.uuid from Run r join r.campaign c where c.moderation = true"
                + " and r.status in (:active) order by r.id", String.class)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    /**
     * A hit qualifies while its attempt count is at most the limit: with a limit of 3, a hit with
     * 3 attempts still counts and one with 4 does not. Hits marked processing and disposed hits
     * are skipped, and distinct lists each run once however many of its hits qualify. The left
     * join keeps runs without a description, which fall back to maximumProcessingCount.
     */
    @Override
    public List<Long> findNewExecutableMachineRuns(int maximumProcessingCount) {
        // Machine runs with hits that wait for a bot and have attempts left; a run's own limit
        // replaces the default one.
        return getSession().createQuery("select distinct r.id from AwsHit h join h.run r left join r.description d"
                + " where r.executingType = :machine and r.status in (:statuses)"
                + " and h.processingStatus in (:waiting) and h.disposed = false and h.processing = false"
                + " and h.processesAttemptCount <= coalesce(d.maximumProcessingCount, :max) order by r.id", Long.class)
                .setParameter("machine", ExecutingTypeEnum.MACHINE)
                .setParameterList("statuses", Arrays.asList(RunStatusEnum.READY_TO_PROCESS,
                        RunStatusEnum.MACHINE_PROCESSING, RunStatusEnum.PROCESSING))
                .setParameterList("waiting", Arrays.asList(AwsHitProcessingStatusEnum.READY_TO_SUBMIT,
                        AwsHitProcessingStatusEnum.SUBMITTED))
                .setParameter("max", maximumProcessingCount)
                .list();
    }

    /**
     * Runs under the given roots, with deleted statuses excluded; findRunsByRootUuids below
     * returns deleted runs as well.
     */
    @Override
    public List<Run> findNotDeletedRunsByRootUuids(String... rootRunUuids) {
        if (rootRunUuids == null || rootRunUuids.length == 0) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from Run r where r.rootRunUUID in (:roots) and r.status not in (:deleted)"
                + " order by r.id", Run.class)
                .setParameterList("roots", Arrays.asList(rootRunUuids))
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .list();
    }

    /**
     * Same lookup without the status filter, so runs in deleted statuses are included.
     */
    @Override
    public List<Run> findRunsByRootUuids(String... rootRunUuids) {
        if (rootRunUuids == null || rootRunUuids.length == 0) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from Run r where r.rootRunUUID in (:roots) order by r.id", Run.class)
                .setParameterList("roots", Arrays.asList(rootRunUuids))
                .list();
    }

    /**
     * Runs whose campaign map has one of the step uuids and whose root run is active. The root is
     * matched on uuid against rootRunUUID, so a run with a null rootRunUUID never matches.
     */
    @Override
    public List<Run> findRunsOfActiveBPsByStepUuids(Set<String> stepUuids) {
        if (stepUuids == null || stepUuids.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("select r from Run r join r.campaignMap m, Run root"
                + " where m.uuid in (:stepUuids) and root.uuid = r.rootRunUUID and root.status in (:active)"
                + " order by r.id", Run.class)
                .setParameterList("stepUuids", stepUuids)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    /**
     * Active runs with their question and its price rule fetched in the same query. The inner
     * fetch joins drop runs that lack a question or a price rule, and distinct keeps each run once
     * in the list.
     */
    @Override
    public List<Run> getActiveRunsWithPriceRule() {
        return getSession().createQuery("select distinct r from Run r join fetch r.question q join fetch q.priceRule"
                + " where r.status in (:active)", Run.class)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }

    /**
     * Maps each run uuid to its creator's username; unknown uuids and runs without a creator are
     * absent.
     */
    @Override
    public Map<String, String> getAuthors(String... runUUIDs) {
        Map<String, String> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select r.uuid, u.username from Run r join r.createdBy u"
                + " where r.uuid in (:uuids)", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        for (Object[] row : rows) {
            result.put((String) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * Non-deleted runs whose question uses the work setting, in id order.
     */
    @Override
    public List<Run> getByWorkSettingId(Long workSettingId) {
        return getSession().createQuery("select r from Run r join r.question q where q.workSetting.id = :workSettingId"
                + " and r.status not in (:deleted) order by r.id", Run.class)
                .setParameter("workSettingId", workSettingId)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .list();
    }

    /**
     * Number of the campaign's non-deleted runs, with a null count turned into 0.
     */
    @Override
    public long getCountByCampaignId(Long campaignId) {
        Long count = getSession().createQuery("select count(r.id) from Run r where r.campaign.id = :campaignId"
                + " and r.status not in (:deleted)", Long.class)
                .setParameter("campaignId", campaignId)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .uniqueResult();
        return count == null ? 0L : count;
    }

    /**
     * The most recent non-deleted final-results step under the root, excluding the root itself, or
     * null when there is none.
     */
    @Override
    public Run getFinalStep(String rootRunUUID) {
        return first(getSession().createQuery("select r from Run r join r.campaignMap m where r.rootRunUUID = :root"
                + " and r.uuid <> :root and m.finalResultsStep = true and r.status not in (:deleted)"
                + " order by r.id desc", Run.class)
                .setParameter("root", rootRunUUID)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES));
    }

    /**
     * Ids of the question's runs, optionally limited to statuses given as names.
     */
    @Override
    public List<Long> getIdsByQuestionId(Long questionId, String... statuses) {
        String hql = "select r.id from Run r where r.question.id = :questionId";
        List<RunStatusEnum> runStatuses = new ArrayList<>();
        if (statuses != null) {
            for (String status : statuses) {
                // Blank names are skipped and the rest trimmed and upper-cased. If no name remains
                // there is no status filter at all, and an unknown name makes valueOf throw
                // IllegalArgumentException.
                if (StringUtils.isNotBlank(status)) {
                    runStatuses.add(RunStatusEnum.valueOf(status.trim().toUpperCase()));
                }
            }
        }
        boolean byStatus = !runStatuses.isEmpty();
        if (byStatus) {
            hql += " and r.status in (:statuses)";
        }
        Query<Long> query = getSession().createQuery(hql + " order by r.id", Long.class)
                .setParameter("questionId", questionId);
        if (byStatus) {
            query.setParameterList("statuses", runStatuses);
        }
        return query.list();
    }

    /**
     * Uuid of the newest non-deleted run of the campaign whose description is marked for
     * qualification training, or null when there is none.
     */
    @Override
    public String getLatestQualificationTaskUUID(String campaignUUID) {
        return first(getSession().createQuery("select r.uuid from Run r join r.campaign c join r.description d"
                + " where c.uuid = :campaignUuid and d.qualificationTraining = true and r.status not in (:deleted)"
                + " order by r.id desc", String.class)
                .setParameter("campaignUuid", campaignUUID)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES));
    }

    /**
     * Non-deleted, started runs that have not ended or that ended within the period; periodType is
     * a Calendar field constant.
     */
    @Override
    public List<Run> getNotEndedRunsForPeriod(int period, int periodType) {
        Calendar since = Calendar.getInstance();
        // For example, period 7 with Calendar.DAY_OF_MONTH moves since back 7 days from now, so a
        // run that ended 3 days ago is listed and one that ended 10 days ago is not.
        since.add(periodType, -period);
        return getSession().createQuery("from Run r where r.status not in (:deleted)"
                + " and (r.endDate is null or r.endDate >= :since) and r.startDate is not null order by r.id", Run.class)
                .setParameterList("deleted", RunStatusEnum.DELETED_STATUSES)
                .setParameter("since", since.getTime())
                .list();
    }

    /**
     * A run is listed only if it has at least one DONE, undisposed hit, so a run whose hits all
     * ended as FORCE_ENDED is not returned. On top of that, the hit must be unfinished or have
     * advancedNextStepCount above 0, or the run must have no open hit left.
     */
    @Override
    public List<Long> getReadyToProceedMachineRunIds() {
        // Machine runs with finished hits whose results were not streamed on yet, or with no hit left to finish.
        return getSession().createQuery("select distinct r.id from AwsHit h join h.run r"
                + " where r.executingType = :machine and r.status in (:statuses) and h.disposed = false"
                + " and h.processingStatus = :done and (h.finished = false or h.advancedNextStepCount > 0"
                + " or not exists (select o.id from AwsHit o where o.run = r and o.disposed = false"
                + " and o.processingStatus not in (:finalStatuses))) order by r.id", Long.class)
                .setParameter("machine", ExecutingTypeEnum.MACHINE)
                .setParameterList("statuses", Arrays.asList(RunStatusEnum.MACHINE_PROCESSING, RunStatusEnum.PROCESSING))
                .setParameter("done", AwsHitProcessingStatusEnum.DONE)
                .setParameterList("finalStatuses", FINAL_HIT_STATUSES)
                .list();
    }

    /**
     * The run's process uuid: its rootRunUUID, or its own uuid when that is null; null when no run
     * has the given uuid.
     */
    @Override
    public String getRootRunUuid(String runUuid) {
        return first(getSession().createQuery("select coalesce(r.rootRunUUID, r.uuid) from Run r where r.uuid = :uuid",
                String.class)
                .setParameter("uuid", runUuid));
    }

    /**
     * Matches both the run itself and the runs whose root it is, skips tasks without a type id,
     * and lists each type id once.
     */
    @Override
    public List<String> getRunEndpointDriverIds(String runUuid) {
        // The marketplace task types that carry the hits of the run (or of the steps of a process).
        return getSession().createQuery("select distinct et.nativeTypeId from EndpointTask et join et.run r"
                + " where (r.uuid = :uuid or r.rootRunUUID = :uuid) and et.nativeTypeId is not null", String.class)
                .setParameter("uuid", runUuid)
                .list();
    }

    /**
     * Maps id to uuid for every run in a processing status, in ascending id order as kept by the
     * LinkedHashMap.
     */
    @Override
    public Map<Long, String> getRunIdsForProgressUpdate() {
        List<Object[]> rows = getSession().createQuery("select r.id, r.uuid from Run r where r.status in (:processing)"
                + " order by r.id", Object[].class)
                .setParameterList("processing", RunStatusEnum.PROCESSING_STATUSES)
                .list();
        Map<Long, String> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    /**
     * The run's status, or null when the id is unknown.
     */
    @Override
    public RunStatusEnum getRunStatus(Long runId) {
        return first(getSession().createQuery("select r.status from Run r where r.id = :id", RunStatusEnum.class)
                .setParameter("id", runId));
    }

    /**
     * The lowest-id run with the status, or null when there is none.
     */
    @Override
    public Run getSingleRun(RunStatusEnum status) {
        return first(getSession().createQuery("from Run r where r.status = :status order by r.id", Run.class)
                .setParameter("status", status));
    }

    /**
     * The first exists keeps runs without any hit out of the result, because the not exists test
     * alone would hold for them.
     */
    @Override
    public List<String> getStuckHumanRunUuids() {
        // Processing human tasks that have hits, none of which is still open.
        return getSession().createQuery("select r.uuid from Run r where r.executingType = :human"
                + " and r.status = :processing"
                + " and exists (select h.id from AwsHit h where h.run.id = r.id)"
                + " and not exists (select h.id from AwsHit h where h.run.id = r.id and h.disposed = false"
                + "   and h.processingStatus not in (:finalStatuses))", String.class)
                .setParameter("human", ExecutingTypeEnum.HUMAN)
                .setParameter("processing", RunStatusEnum.PROCESSING)
                .setParameterList("finalStatuses", FINAL_HIT_STATUSES)
                .list();
    }

    /**
     * True when a step under the root, not the root itself, has processing issues; the query stops
     * at the first match.
     */
    @Override
    public boolean isHasProcessingIssuesInChild(String rootRunUuid) {
        return !getSession().createQuery("select r.id from Run r where r.rootRunUUID = :root and r.uuid <> :root"
                + " and r.hasProcessingIssues = true", Long.class)
                .setParameter("root", rootRunUuid)
                .setMaxResults(1)
                .list().isEmpty();
    }

    /**
     * True when the run has an expired hit that is not yet in a final status; disposed hits count
     * too.
     */
    @Override
    public boolean isRunWithExpiredRecords(Long runId) {
        return !getSession().createQuery("select h.id from AwsHit h where h.run.id = :runId and h.expired = true"
                + " and h.processingStatus not in (:finalStatuses)", Long.class)
                .setParameter("runId", runId)
                .setParameterList("finalStatuses", FINAL_HIT_STATUSES)
                .setMaxResults(1)
                .list().isEmpty();
    }

    /**
     * Maps each found run id to its uuid and process uuid, the process uuid being the root uuid or
     * the run's own when the root is null. Ids without a run are absent.
     */
    @Override
    public Map<Long, RunProcessUuidPair> loadRunProcessUuidsByIds(Collection<Long> runIds) {
        Map<Long, RunProcessUuidPair> result = new HashMap<>();
        if (runIds == null || runIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select r.id, r.uuid, coalesce(r.rootRunUUID, r.uuid)"
                + " from Run r where r.id in (:ids)", Object[].class)
                .setParameterList("ids", runIds)
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], new RunProcessUuidPair((String) row[1], (String) row[2]));
        }
        return result;
    }

    /**
     * Returns the number of hits reset. Clearing processing as well means a reset hit qualifies
     * again in findNewExecutableMachineRuns, provided its run is in one of that method's statuses.
     */
    @Override
    public int resetFailedHits(String runUUID, int maxAttempts) {
        // Hits that stopped at their attempt limit get it back when the run allows more attempts now.
        return getSession().createQuery("update AwsHit h set h.processesAttemptCount = 0, h.processing = false"
                + " where h.run.id in (select r.id from Run r where r.uuid = :uuid)"
                + " and h.processingStatus in (:waiting) and h.disposed = false and h.processesAttemptCount >= :max")
                .setParameter("uuid", runUUID)
                .setParameterList("waiting", Arrays.asList(AwsHitProcessingStatusEnum.READY_TO_SUBMIT,
                        AwsHitProcessingStatusEnum.SUBMITTED))
                .setParameter("max", maxAttempts)
                .executeUpdate();
    }

    /**
     * True only when the row changed: a run already in the status, or an unknown id, gives false.
     * The bulk update leaves a Run already loaded in the session with its old status.
     */
    @Override
    public boolean updateRunStatus(Long runId, RunStatusEnum status) {
        return getSession().createQuery("update Run r set r.status = :status where r.id = :id and r.status <> :status")
                .setParameter("status", status)
                .setParameter("id", runId)
                .executeUpdate() > 0;
    }

    /**
     * Clears the paused flag on the descriptions of runs under the root that reached a completed
     * status; descriptions already unpaused are left alone.
     */
    @Override
    public void resetPausedFlagsForCompletedSteps(String rootRunUuid) {
        getSession().createQuery("update RunDescription d set d.paused = false where d.paused = true and d.id in"
                + " (select r.description.id from Run r where r.rootRunUUID = :root and r.status in (:completed))")
                .setParameter("root", rootRunUuid)
                .setParameterList("completed", RunStatusEnum.COMPLETED_STATUSES)
                .executeUpdate();
    }

    /**
     * Sets the business process status only on the run whose uuid is the root uuid; its step runs
     * keep theirs.
     */
    @Override
    public void updateBusinessProcessStatus(String rootRunUuid, BusinessProcessStatusEnum status) {
        getSession().createQuery("update Run r set r.businessProcessStatus = :status where r.uuid = :root")
                .setParameter("status", status)
                .setParameter("root", rootRunUuid)
                .executeUpdate();
    }

    /**
     * Matching on uuid as well as rootRunUUID also covers a root whose rootRunUUID is null.
     */
    @Override
    public void updateRunPurgedWithRootUUID(String rootRunUuid) {
        // The whole process (root and steps) is purged: its runs are marked deleted.
        getSession().createQuery("update Run r set r.status = :deleted where r.uuid = :root or r.rootRunUUID = :root")
                .setParameter("deleted", RunStatusEnum.DELETED)
                .setParameter("root", rootRunUuid)
                .executeUpdate();
    }

    /**
     * Moves every hit of the run that is not yet DONE or FORCE_ENDED to the given status, keeping
     * the previous one in prevProcessingStatus.
     */
    @Override
    public void updateStatusIfNotDone(Long runId, AwsHitProcessingStatusEnum status) {
        // prevProcessingStatus is assigned first, so it receives the old status even on databases
        // that apply SET assignments from left to right.
        getSession().createQuery("update AwsHit h set h.prevProcessingStatus = h.processingStatus,"
                + " h.processingStatus = :status where h.run.id = :runId and h.processingStatus not in (:finalStatuses)")
                .setParameter("status", status)
                .setParameter("runId", runId)
                .setParameterList("finalStatuses", FINAL_HIT_STATUSES)
                .executeUpdate();
    }

    /**
     * A user who created runs, owns filters, created or changed data stores, owns scheduled uploads
     * or sent worker messages is kept (soft deleted) so that these still name their author.
     */
    public boolean isUserShouldBeSoftDeleted(Long userId) {
        // The exists tests stop at the first kind of reference found, and setMaxResults(1) limits
        // the read to one row. An unknown user id gives false.
        return !getSession().createQuery("select u.id from User u where u.id = :userId"
                + " and (exists (select r.id from Run r where r.createdBy = u)"
                + " or exists (select f.id from Filter f where f.user = u)"
                + " or exists (select d.id from ExternalDataStore d where d.createdBy = u or d.changedBy = u)"
                + " or exists (select s.id from ScheduledUploadRequirement s where s.user = u)"
                + " or exists (select m.id from WorkerMessage m where m.sender = u))", Long.class)
                .setParameter("userId", userId)
                .setMaxResults(1)
                .list().isEmpty();
    }
}
