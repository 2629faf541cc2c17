/*
 * Declares queries over hit submission data items for runs and campaigns. These cover plain and
 * paged listing by content source, random gold item samples, and deletion of gold items or of a
 * campaign's items. They also cover item-to-hit indexes grouped by hit id, and lookups that link
 * items to their original item ids.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;

public interface ISubmissionDataItemRepository extends IGenericRepository<HitSubmissionDataItem, Long> {

    Map<AwsHit, Long> getHitItemIdMap(Collection<Long> itemIds);

    List<HitSubmissionDataItem> getItems(Long runId, ContentItemSourceEnum source);

    /**
     * The paged overload takes the first-row offset before the row limit, while the run-based
     * paged lookup in the endpoint task repository takes the limit first.
     */
    List<HitSubmissionDataItem> getItems(Long runId, ContentItemSourceEnum source, int first, int limit);

    List<HitSubmissionDataItem> getRandomGoldItemsByCampaignId(Long campaignId, int count);

    List<HitSubmissionDataItem> getRandomGoldItemsByRunId(Long runId, int count);

    void deleteGoldItemsByRunId(Long runId, boolean markAsGold);

    void deleteItemsByCampaignId(Long campaignId, Collection<Long> itemIds);

    Map<Long, Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum>> findRelatedItems(Long runId, List<Long> itemIds);

    List<String> getColumnsByRunId(Long runId);

    Map<Long, List<Long>> getIdsByHitIdsGroupedByHitId(Collection<Long> hitIds);

    Map<Long, List<Long>> getIdsByRunIdGroupedByHitId(Long runId);

    /**
     * getItemOriginalIdIndex returns item ids mapped to Long values, while loadOriginalItemIds
     * returns only a Set; loadWaitingHitIdsByRunAndOriginalItemIds takes such original ids
     * together with a run id.
     */
    Map<Long, Long> getItemOriginalIdIndex(Collection<Long> itemIds);

    Set<Long> loadOriginalItemIds(Set<Long> itemIds);

    Set<Long> loadWaitingHitIdsByRunAndOriginalItemIds(Long runId, Set<Long> originalItemIds);
}
