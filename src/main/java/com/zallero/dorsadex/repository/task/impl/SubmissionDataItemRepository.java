/*
 * Queries and bulk-deletes submission data items of runs and campaigns, and links them to their
 * hits and to the item they derive from. Many queries treat coalesce(originalItemId, id) as an
 * item's root, so an item without an original stands for itself and derived copies share their
 * source's root. Methods that take id collections return an empty result, or do nothing, for null
 * or empty input without querying.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class SubmissionDataItemRepository extends GenericRepository<HitSubmissionDataItem, Long> implements ISubmissionDataItemRepository {

    /**
     * Only this many main items, in line order, are parsed when gathering column names, so a
     * column that first appears after them is not reported.
     */
    private static final int COLUMN_SAMPLE_SIZE = 100;

    @Override
    public Map<AwsHit, Long> getHitItemIdMap(Collection<Long> itemIds) {
        Map<AwsHit, Long> result = new LinkedHashMap<>();
        if (itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        // Items whose hit id matches no hit drop out of the join. Rows come in ascending item id,
        // so when several items share a hit the later put replaces the earlier one and the hit
        // maps to its highest listed item id. Keys compare through AwsHit's own equals and
        // hashCode.
        List<Object[]> rows = getSession().createQuery("select h, i.id from HitSubmissionDataItem i, AwsHit h"
                + " where i.id in (:ids) and h.id = i.hitId order by i.id", Object[].class)
                .setParameterList("ids", itemIds)
                .list();
        for (Object[] row : rows) {
            result.put((AwsHit) row[0], (Long) row[1]);
        }
        return result;
    }

    @Override
    public List<HitSubmissionDataItem> getItems(Long runId, ContentItemSourceEnum source) {
        return itemsQuery(runId, source).list();
    }

    @Override
    public List<HitSubmissionDataItem> getItems(Long runId, ContentItemSourceEnum source, int first, int limit) {
        // first is a zero-based row offset and limit is the page size, applied on top of the
        // shared query's ordering.
        return itemsQuery(runId, source).setFirstResult(first).setMaxResults(limit).list();
    }

    private Query<HitSubmissionDataItem> itemsQuery(Long runId, ContentItemSourceEnum source) {
        // The id tie-break gives a total order when line numbers repeat, and the paged variant
        // depends on that order to keep pages from overlapping.
        return getSession().createQuery("from HitSubmissionDataItem i where i.runId = :runId and i.type = :type"
                + " order by i.lineNo, i.id", HitSubmissionDataItem.class)
                .setParameter("runId", runId)
                .setParameter("type", source);
    }

    @Override
    public List<HitSubmissionDataItem> getRandomGoldItemsByCampaignId(Long campaignId, int count) {
        // Picks up to count additional items of the campaign that belong to no run, in random
        // order through the database's rand function, so repeated calls can return different
        // subsets.
        return getSession().createQuery("from HitSubmissionDataItem i where i.campaignId = :campaignId"
                + " and i.type = :additional and i.runId is null order by rand()", HitSubmissionDataItem.class)
                .setParameter("campaignId", campaignId)
                .setParameter("additional", ContentItemSourceEnum.ADDITIONAL)
                .setMaxResults(count)
                .list();
    }

    @Override
    public List<HitSubmissionDataItem> getRandomGoldItemsByRunId(Long runId, int count) {
        // Works like the campaign variant but within a run, taking only additional items not yet
        // attached to a hit.
        return getSession().createQuery("from HitSubmissionDataItem i where i.runId = :runId"
                + " and i.type = :additional and i.hitId is null order by rand()", HitSubmissionDataItem.class)
                .setParameter("runId", runId)
                .setParameter("additional", ContentItemSourceEnum.ADDITIONAL)
                .setMaxResults(count)
                .list();
    }

    @Override
    public void deleteGoldItemsByRunId(Long runId, boolean markAsGold) {
        // Only unattached additional items whose markedGold flag equals the argument are removed;
        // items already on hits stay.
        getSession().createQuery("delete from HitSubmissionDataItem i where i.runId = :runId"
                + " and i.type = :additional and i.hitId is null and i.markedGold = :gold")
                .setParameter("runId", runId)
                .setParameter("additional", ContentItemSourceEnum.ADDITIONAL)
                .setParameter("gold", markAsGold)
                .executeUpdate();
    }

    @Override
    public void deleteItemsByCampaignId(Long campaignId, Collection<Long> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        // The campaign condition keeps ids that belong to other campaigns from being deleted.
        getSession().createQuery("delete from HitSubmissionDataItem i where i.campaignId = :campaignId"
                + " and i.id in (:ids)")
                .setParameter("campaignId", campaignId)
                .setParameterList("ids", itemIds)
                .executeUpdate();
    }

    @Override
    public Map<Long, Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum>> findRelatedItems(Long runId,
            List<Long> itemIds) {
        Map<Long, Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum>> result = new LinkedHashMap<>();
        if (itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        // Items of the run that come from the same original item as the items of interest, with
        // the status of the hit that carries them.
        List<Object[]> rows = getSession().createQuery("select src.id, i, h.processingStatus"
                + " from HitSubmissionDataItem src, HitSubmissionDataItem i, AwsHit h"
                + " where src.id in (:ids) and i.runId = :runId"
                + " and coalesce(i.originalItemId, i.id) = coalesce(src.originalItemId, src.id)"
                + " and h.id = i.hitId order by i.id", Object[].class)
                .setParameterList("ids", itemIds)
                .setParameter("runId", runId)
                .list();
        // Keys are the requested item ids, and the related set includes the source item itself
        // when it is in the run and on a hit. When several related items share a source, rows
        // arrive by ascending id and the last put wins. For example, take source 10 with no
        // original and item 15 whose original is 10, both in the run and on hits: key 10 ends up
        // holding item 15.
        for (Object[] row : rows) {
            result.put((Long) row[0], Pair.of((HitSubmissionDataItem) row[1], (AwsHitProcessingStatusEnum) row[2]));
        }
        return result;
    }

    @Override
    public List<String> getColumnsByRunId(Long runId) {
        List<String> values = getSession().createQuery("select i.jsonDataItemValues from HitSubmissionDataItem i"
                + " where i.runId = :runId and i.type = :main order by i.lineNo, i.id", String.class)
                .setParameter("runId", runId)
                .setParameter("main", ContentItemSourceEnum.MAIN)
                .setMaxResults(COLUMN_SAMPLE_SIZE)
                .list();
        // A linked set drops repeated names while keeping the order in which they first appear.
        Set<String> columns = new LinkedHashSet<>();
        for (String json : values) {
            // A throwaway item is filled with each stored JSON string only to reuse its parsing
            // through getValues; it is not saved here.
            HitSubmissionDataItem item = new HitSubmissionDataItem();
            item.setJsonDataItemValues(json);
            for (HitSubmissionDataItemValue value : item.getValues()) {
                columns.add(value.getName());
            }
        }
        return new ArrayList<>(columns);
    }

    @Override
    public Map<Long, List<Long>> getIdsByHitIdsGroupedByHitId(Collection<Long> hitIds) {
        if (hitIds == null || hitIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        // Hits with no items are absent from the map rather than mapped to empty lists.
        return group(getSession().createQuery("select i.hitId, i.id from HitSubmissionDataItem i"
                + " where i.hitId in (:hitIds) order by i.id", Object[].class)
                .setParameterList("hitIds", hitIds)
                .list());
    }

    @Override
    public Map<Long, List<Long>> getIdsByRunIdGroupedByHitId(Long runId) {
        // Items without a hit are excluded, so every key is a real hit id.
        return group(getSession().createQuery("select i.hitId, i.id from HitSubmissionDataItem i"
                + " where i.runId = :runId and i.hitId is not null order by i.id", Object[].class)
                .setParameter("runId", runId)
                .list());
    }

    /**
     * Keys follow the first appearance of each hit in the rows. With rows ordered by item id, each
     * hit's list is ascending and hits are ordered by their lowest item id.
     */
    private static Map<Long, List<Long>> group(List<Object[]> rows) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            result.computeIfAbsent((Long) row[0], k -> new ArrayList<>()).add((Long) row[1]);
        }
        return result;
    }

    @Override
    public Map<Long, Long> getItemOriginalIdIndex(Collection<Long> itemIds) {
        Map<Long, Long> result = new HashMap<>();
        if (itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        // Each found item maps to its root: item 5 with no original maps to 5, and item 6 derived
        // from 5 also maps to 5. Ids with no row are absent from the map.
        List<Object[]> rows = getSession().createQuery("select i.id, coalesce(i.originalItemId, i.id)"
                + " from HitSubmissionDataItem i where i.id in (:ids)", Object[].class)
                .setParameterList("ids", itemIds)
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], (Long) row[1]);
        }
        return result;
    }

    @Override
    public Set<Long> loadOriginalItemIds(Set<Long> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return new HashSet<>();
        }
        // distinct collapses items that share a root, so the set holds each root once.
        return new HashSet<>(getSession().createQuery("select distinct coalesce(i.originalItemId, i.id)"
                + " from HitSubmissionDataItem i where i.id in (:ids)", Long.class)
                .setParameterList("ids", itemIds)
                .list());
    }

    @Override
    public Set<Long> loadWaitingHitIdsByRunAndOriginalItemIds(Long runId, Set<Long> originalItemIds) {
        if (originalItemIds == null || originalItemIds.isEmpty()) {
            return new HashSet<>();
        }
        // Roots are compared through the same coalesce, so the output of loadOriginalItemIds fits
        // as input here. Only hits waiting for join count, each once.
        return new HashSet<>(getSession().createQuery("select distinct h.id from HitSubmissionDataItem i, AwsHit h"
                + " where i.runId = :runId and coalesce(i.originalItemId, i.id) in (:originalIds)"
                + " and h.id = i.hitId and h.processingStatus = :waiting", Long.class)
                .setParameter("runId", runId)
                .setParameterList("originalIds", originalItemIds)
                .setParameter("waiting", AwsHitProcessingStatusEnum.WAITING_FOR_JOIN)
                .list());
    }
}
