/*
 * Answers campaign lookups for listings, version chains and run reports, mixing HQL queries with
 * Hibernate criteria built from the shared criteria builder. Criteria-based methods start from
 * buildCriteria and narrow it with the correlated run subquery from runsOf, which ties itself to
 * the criteria root alias. They then project ids and titles into maps that keep query order. Long
 * id or uuid lists are split into chunks of IN_LIST_SIZE, so each IN clause stays bounded. The
 * methods not marked read-only change campaigns through saveOrUpdate, and swapUuids also flushes
 * at the end.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.google.common.collect.Lists;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.campaign.ProcessDesignerCampaignDto;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CampaignRepository extends GenericRepository<Campaign, Long> implements ICampaignRepository {

    /**
     * Largest number of values bound into one IN list. For example, 2500 uuids run as three
     * queries of 1000, 1000 and 500.
     */
    private static final int IN_LIST_SIZE = 1000;

    @Override
    @Transactional(readOnly = true)
    public List<CampaignStructure> findStructuresContainingTask(String campaignUuid) {
        // A null or empty uuid returns an empty list without querying, since the pattern would be
        // '%%' and match every structure.
        if (campaignUuid == null || campaignUuid.isEmpty()) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from CampaignStructure s where s.compositeStructureXml like :task",
                CampaignStructure.class)
                .setParameter("task", "%" + campaignUuid + "%")
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Map<Long, String> getFilteredIdTitleMapWithCompletedRun(SimpleCriteriaBuilder criteria) {
        Criteria query = buildCriteria(criteria, true);
        // Narrows the run subquery to completed runs, so a campaign qualifies when at least one of
        // its runs has that status.
        DetachedCriteria completedRuns = runsOf(query).add(Restrictions.eq("run.status", RunStatusEnum.COMPLETED));
        query.add(Subqueries.exists(completedRuns));
        // Distinct on id and title collapses repeated root rows. Ordering by title fills the
        // LinkedHashMap in title order, which the map keeps.
        query.setProjection(Projections.distinct(Projections.projectionList()
                .add(Projections.property("id"))
                .add(Projections.property("title"))));
        query.addOrder(Order.asc("title"));
        Map<Long, String> result = new LinkedHashMap<>();
        for (Object[] row : (List<Object[]>) query.list()) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    @Override
    public void markCampaignAsLatestInsteadOfDeleted(Campaign campaign) {
        // A campaign without a version belongs to no chain, so nothing changes.
        if (campaign.getVersion() == null) {
            return;
        }
        // Picks the most recently modified other undeleted campaign in the same chain, with the
        // higher id winning ties. The passed campaign is excluded by its id.
        List<Campaign> previous = getSession().createQuery("from Campaign c where c.version.chainUuid = :chainUuid"
                + " and c.id <> :id and c.deleted = false order by c.version.lastModified desc, c.id desc", Campaign.class)
                .setParameter("chainUuid", campaign.getVersion().getChainUuid())
                .setParameter("id", campaign.getId())
                .setMaxResults(1)
                .list();
        // The passed campaign loses the flag in every case. When no other member is found, no
        // campaign in the chain is flagged by this call.
        campaign.getVersion().setLastInChain(false);
        saveOrUpdate(campaign);
        if (!previous.isEmpty()) {
            Campaign latest = previous.get(0);
            latest.getVersion().setLastInChain(true);
            saveOrUpdate(latest);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign getLatestByQuestionId(Long questionId) {
        // Sorting lastInChain descending puts a flagged campaign ahead of unflagged ones, and
        // among equals the highest id wins. Returns null when the question has no undeleted
        // campaign.
        List<Campaign> result = getSession().createQuery("from Campaign c where c.question.id = :questionId"
                + " and c.deleted = false order by c.version.lastInChain desc, c.id desc", Campaign.class)
                .setParameter("questionId", questionId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Campaign> getActiveNotEmptyAndLastInChain(SimpleCriteriaBuilder criteria) {
        Criteria query = buildCriteria(criteria, false);
        query.add(Restrictions.eq("active", true));
        query.add(Restrictions.eq("deleted", false));
        query.add(Restrictions.eq("version.lastInChain", true));
        // Keeps only campaigns with at least one run. DISTINCT_ROOT_ENTITY drops duplicate roots
        // produced by joins in the criteria.
        query.add(Subqueries.exists(runsOf(query)));
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // The LinkedHashSet drops any repeated instance still left while keeping query order, so
        // the paging below counts distinct campaigns.
        List<Campaign> result = new ArrayList<>(new LinkedHashSet<>((List<Campaign>) query.list()));
        // Paging happens in memory, and a negative first result counts as 0. For example,
        // firstResult 20 with limit 10 over 25 campaigns gives end = min(25, 30) = 25 and returns
        // the last 5. With firstResult 30, first >= end, so the list is empty.
        int first = criteria.getFirstResult() != null ? Math.max(0, criteria.getFirstResult()) : 0;
        int end = criteria.getLimit() != null ? Math.min(result.size(), first + criteria.getLimit()) : result.size();
        // The subList view is copied into its own list, so the returned list is not backed by the
        // full result.
        result = first >= end ? new ArrayList<Campaign>() : new ArrayList<>(result.subList(first, end));
        // initialize runs only for campaigns on the returned page, over both the eager and the
        // eager-select attribute names.
        List<String> eager = new ArrayList<>(criteria.getEagerAttributes());
        eager.addAll(criteria.getEagerSelectAttributes());
        for (Campaign campaign : result) {
            initialize(campaign, eager);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Campaign> findByConfigUuid(String configUuid) {
        // The inner join leaves out campaigns without a machine configuration, and deleted
        // campaigns are filtered out.
        return getSession().createQuery("select c from Campaign c join c.machineConfig mc"
                + " where mc.uuid = :configUuid and c.deleted = false", Campaign.class)
                .setParameter("configUuid", configUuid)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> findCampaignTitlesByRunUUIDs(String... runUuids) {
        Map<String, String> result = new LinkedHashMap<>();
        // Null or no uuids give an empty map without querying.
        if (runUuids == null || runUuids.length == 0) {
            return result;
        }
        // Each chunk adds run uuid to campaign title entries. Uuids with no matching run are
        // absent from the map, and a repeated uuid just maps to the same title again.
        for (List<String> uuids : Lists.partition(Arrays.asList(runUuids), IN_LIST_SIZE)) {
            List<Object[]> rows = getSession().createQuery("select r.uuid, c.title from Run r join r.campaign c"
                    + " where r.uuid in (:uuids)", Object[].class)
                    .setParameterList("uuids", uuids)
                    .list();
            for (Object[] row : rows) {
                result.put((String) row[0], (String) row[1]);
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignStructure getCampaignStructure(Long campaignId) {
        // Returns null both when the campaign does not exist and when it has no structure, since
        // the inner join yields no row in either case.
        List<CampaignStructure> result = getSession().createQuery("select s from Campaign c join c.campaignStructure s"
                + " where c.id = :campaignId", CampaignStructure.class)
                .setParameter("campaignId", campaignId)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasRunsOnEnvironment(Long campaignId, boolean sandbox) {
        Long count = getSession().createQuery("select count(r.id) from Run r where r.campaign.id = :campaignId"
                + " and r.sandboxInd = :sandbox", Long.class)
                .setParameter("campaignId", campaignId)
                .setParameter("sandbox", sandbox)
                .uniqueResult();
        // The count is checked for null before unboxing, so a missing result reads as no runs.
        return count != null && count > 0L;
    }

    @Override
    @Transactional(readOnly = true)
    public String getLastRootRunUuid(long campaignId) {
        // A root run has no rootRunUUID or one equal to its own uuid. The highest id counts as the
        // last, and null comes back when there is none.
        List<String> result = getSession().createQuery("select r.uuid from Run r where r.campaign.id = :campaignId"
                + " and (r.rootRunUUID is null or r.rootRunUUID = r.uuid) order by r.id desc", String.class)
                .setParameter("campaignId", campaignId)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public void swapUuids(Long campaignId1, String uuid1, Long campaignId2, String uuid2) {
        // Both campaigns are loaded before either changes, so when one is missing the exception
        // stops the call before any uuid is set.
        Campaign first = getById(campaignId1);
        Campaign second = getById(campaignId2);
        if (first == null || second == null) {
            throw new IllegalArgumentException("Failed to find campaigns " + campaignId1 + " and " + campaignId2);
        }
        first.setUuid(uuid2);
        second.setUuid(uuid1);
        saveOrUpdate(first);
        saveOrUpdate(second);
        // The flush sends both updates to the database now rather than at commit.
        flush();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<ProcessDesignerCampaignDto> loadCampaignsForDesigner(SimpleCriteriaBuilder criteria) {
        // The first step collects the distinct ids of matching undeleted campaigns through the
        // criteria. The second loads the listed columns for those ids in chunks.
        Criteria query = buildCriteria(criteria, true);
        query.add(Restrictions.eq("deleted", false));
        query.setProjection(Projections.distinct(Projections.id()));
        List<Long> ids = query.list();
        List<ProcessDesignerCampaignDto> result = new ArrayList<>();
        for (List<Long> part : Lists.partition(ids, IN_LIST_SIZE)) {
            // Left joins keep campaigns that lack a composite work setting, a question or a
            // machine configuration. coalesce takes the category of the first of those three work
            // settings that has one, or null when none does.
            List<Object[]> rows = getSession().createQuery("select c.id, c.title, c.creatioDate,"
                    + " coalesce(cws.category.id, ws.category.id, mws.category.id)"
                    + " from Campaign c left join c.compositeWorkSetting cws"
                    + " left join c.question q left join q.workSetting ws"
                    + " left join c.machineConfig mc left join mc.machineWorkSetting mws"
                    + " where c.id in (:ids) order by c.id", Object[].class)
                    .setParameterList("ids", part)
                    .list();
            // Rows come ordered by id within each chunk, while the chunks follow the order of the
            // id list.
            for (Object[] row : rows) {
                // The category id is read through Number, so whatever numeric type the coalesce
                // yields converts to Long.
                result.add(new ProcessDesignerCampaignDto((Long) row[0], (String) row[1], (Date) row[2],
                        row[3] == null ? null : ((Number) row[3]).longValue()));
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Map<Long, Pair<String, String>> getIdTitleMapWithRun(SimpleCriteriaBuilder criteria) {
        Criteria query = buildCriteria(criteria, true);
        // Keeps campaigns that have at least one run of any status.
        query.add(Subqueries.exists(runsOf(query)));
        query.setProjection(Projections.distinct(Projections.projectionList()
                .add(Projections.property("id"))
                .add(Projections.property("title"))
                .add(Projections.property("uuid"))));
        query.addOrder(Order.asc("title"));
        Map<Long, Pair<String, String>> result = new LinkedHashMap<>();
        for (Object[] row : (List<Object[]>) query.list()) {
            // Each value pairs the title on the left with the uuid on the right, and entries
            // follow title order.
            result.put((Long) row[0], Pair.of((String) row[1], (String) row[2]));
        }
        return result;
    }

    /**
     * The ids of the runs of the campaign the outer criteria's root stands for.
     */
    private static DetachedCriteria runsOf(Criteria campaignCriteria) {
        // Correlates on the outer criteria's alias, so the same subquery fits whatever campaign
        // criteria it is added to. Callers can narrow it further through the 'run' alias, as the
        // completed-run filter does.
        return DetachedCriteria.forClass(Run.class, "run")
                .setProjection(Projections.id())
                .add(Restrictions.eqProperty("run.campaign.id", campaignCriteria.getAlias() + ".id"));
    }
}
