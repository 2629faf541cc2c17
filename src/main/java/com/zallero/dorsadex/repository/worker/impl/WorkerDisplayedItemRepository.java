/*
 * Keeps per-worker marks of which items of a question a worker has already displayed, each stored
 * as a row with question, item type, object id and native worker id. One method bulk-deletes the
 * marks of an item for all workers; the other reads the object ids one worker has marked.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerDisplayedItemRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.WorkerDisplayedItem;
import com.zallero.requester.model.enums.WorkerDisplayedItemType;
import java.util.HashSet;
import java.util.Set;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerDisplayedItemRepository extends GenericRepository<WorkerDisplayedItem, Long> implements IWorkerDisplayedItemRepository {

    /**
     * The item is shown as unread again to every worker: its read marks are removed.
     */
    @Override
    public void setStatusToDeleted(Long questionId, WorkerDisplayedItemType type, Long instructionItemId) {
        // The bulk HQL delete goes straight to the database, so any WorkerDisplayedItem entities
        // already loaded in this session are not updated by it.
        getSession().createQuery("delete from WorkerDisplayedItem d where d.questionId = :questionId"
                + " and d.itemType = :type and d.objectId = :objectId")
                .setParameter("questionId", questionId)
                .setParameter("type", type)
                .setParameter("objectId", instructionItemId)
                .executeUpdate();
    }

    @Override
    public Set<Long> getDisplayedItemIds(Long questionId, String nativeWorkerId, WorkerDisplayedItemType itemType) {
        // Wrapping the list in a HashSet drops duplicate object ids. It returns an empty set when
        // the worker has marked nothing for the question and type.
        return new HashSet<>(getSession().createQuery("select d.objectId from WorkerDisplayedItem d"
                + " where d.questionId = :questionId and d.nativeWorkerId = :workerId and d.itemType = :type", Long.class)
                .setParameter("questionId", questionId)
                .setParameter("workerId", nativeWorkerId)
                .setParameter("type", itemType)
                .list());
    }
}
