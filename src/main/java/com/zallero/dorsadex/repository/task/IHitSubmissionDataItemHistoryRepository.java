/*
 * Declares storage for the history records of hit submission data items, with a lookup of the
 * records of one item by its id.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.model.HitSubmissionDataItemHistory;
import com.zallero.repository.IGenericRepository;
import java.util.List;

public interface IHitSubmissionDataItemHistoryRepository extends IGenericRepository<HitSubmissionDataItemHistory, Long> {

    List<HitSubmissionDataItemHistory> getListByItemId(Long itemId);
}
