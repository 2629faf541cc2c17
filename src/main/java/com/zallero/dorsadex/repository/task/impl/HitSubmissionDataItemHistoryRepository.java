/*
 * Reads the history entries of one submission data item, oldest first by ascending id, through an
 * HQL query on the session from the inherited generic repository.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IHitSubmissionDataItemHistoryRepository;
import com.zallero.model.HitSubmissionDataItemHistory;
import com.zallero.repository.GenericRepository;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class HitSubmissionDataItemHistoryRepository extends GenericRepository<HitSubmissionDataItemHistory, Long> implements IHitSubmissionDataItemHistoryRepository {

    @Override
    public List<HitSubmissionDataItemHistory> getListByItemId(Long itemId) {
        // An item with no history gives an empty list.
        return getSession().createQuery("from HitSubmissionDataItemHistory h where h.itemId = :itemId order by h.id",
                HitSubmissionDataItemHistory.class)
                .setParameter("itemId", itemId)
                .list();
    }
}
