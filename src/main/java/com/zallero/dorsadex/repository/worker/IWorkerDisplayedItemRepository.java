/*
 * Repository of WorkerDisplayedItem entities keyed by Long, adding a status change and an id
 * lookup scoped by question, item type and worker.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.WorkerDisplayedItem;
import com.zallero.requester.model.enums.WorkerDisplayedItemType;
import java.util.Collection;
import java.util.Set;

public interface IWorkerDisplayedItemRepository extends IGenericRepository<WorkerDisplayedItem, Long> {

    void setStatusToDeleted(Long questionId, WorkerDisplayedItemType type, Long instructionItemId);

    /**
     * The ids come back as a Set, so repeated ids collapse.
     */
    Set<Long> getDisplayedItemIds(Long questionId, String nativeWorkerId, WorkerDisplayedItemType itemType);

}
