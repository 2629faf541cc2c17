/*
 * Queries submission data items together with their hits: it finds the first item of a hit and
 * splits the ready hits of a run among crowds. The distribution method runs one joined query and
 * then fills per-crowd lists in memory, so the per-crowd limit and the destination rules are
 * applied in Java rather than in the database.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IHitSubmissionDataItemRepository;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public class HitSubmissionDataItemRepository extends GenericRepository<HitSubmissionDataItem, Long> implements IHitSubmissionDataItemRepository {

    @Override
    public HitSubmissionDataItem getByHitId(Long hitId) {
        List<HitSubmissionDataItem> items = getSession().createQuery("from HitSubmissionDataItem i"
                + " where i.hitId = :hitId order by i.id", HitSubmissionDataItem.class)
                .setParameter("hitId", hitId)
                .setMaxResults(1)
                .list();
        // Ordering by id before taking one row makes the result the lowest-id item of the hit, or
        // null when the hit has none.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Hits of the run waiting to be sent, by crowd: an item addressed to a crowd goes to that crowd
     * only, an item without a destination goes to every crowd; at most batchSize hits per crowd.
     */
    @Override
    public Map<Long, List<Long>> getCrowdToHitMapForDistributeQualification(Long runId, List<Long> crowdIds,
            int batchSize) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        // With no crowds there is nothing to fill, so the query is skipped.
        if (crowdIds == null || crowdIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select distinct h.id, i.destinationCrowdId"
                + " from HitSubmissionDataItem i, AwsHit h where i.runId = :runId and h.id = i.hitId"
                + " and h.processingStatus = :ready and h.endpointTask is null and h.disposed = false"
                + " order by h.id", Object[].class)
                .setParameter("runId", runId)
                .setParameter("ready", AwsHitProcessingStatusEnum.READY_TO_SUBMIT)
                .list();
        // Every requested crowd gets a key up front, in the given order, so a crowd that receives
        // no hit still appears with an empty list.
        for (Long crowdId : crowdIds) {
            result.put(crowdId, new ArrayList<Long>());
        }
        for (Object[] row : rows) {
            Long hitId = (Long) row[0];
            Long destination = (Long) row[1];
            for (Long crowdId : crowdIds) {
                List<Long> hitIds = result.get(crowdId);
                // The contains check is needed because the distinct select can return one hit
                // several times with different destinations. Example with crowds [5, 7], batchSize
                // 2 and rows (1,null), (2,7), (3,null), (4,null): crowd 5 gets [1, 3], crowd 7
                // gets [1, 2], and hit 4 fits nowhere. A row whose destination is not among the
                // crowds is dropped.
                if ((destination == null || destination.equals(crowdId)) && hitIds.size() < batchSize
                        && !hitIds.contains(hitId)) {
                    hitIds.add(hitId);
                }
            }
        }
        return result;
    }
}
