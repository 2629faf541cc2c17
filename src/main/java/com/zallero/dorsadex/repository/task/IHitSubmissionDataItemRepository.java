/*
 * Declares storage for hit submission data items, with a lookup by hit id and a map from crowd id
 * to lists of hit ids for one run, computed with a given batch size.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.repository.IGenericRepository;
import java.util.List;
import java.util.Map;

public interface IHitSubmissionDataItemRepository extends IGenericRepository<HitSubmissionDataItem, Long> {

    HitSubmissionDataItem getByHitId(Long hitId);

    Map<Long, List<Long>> getCrowdToHitMapForDistributeQualification(Long runId, List<Long> crowdIds, int batchSize);
}
