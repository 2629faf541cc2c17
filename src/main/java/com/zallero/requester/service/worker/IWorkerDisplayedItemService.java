package com.zallero.requester.service.worker;

import com.zallero.requester.model.FAQItem;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.WorkerDisplayedItem;
import com.zallero.requester.model.enums.WorkerDisplayedItemType;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Set;

/**
 * Tracks which instructions and FAQ items each worker has seen, keyed by item type.
 */
public interface IWorkerDisplayedItemService extends IBaseService<WorkerDisplayedItem, Long> {
    /**
     * @return list unread instructions for this worker, if requested HIT runs one of
     *         we already know
     */
    List<InstructionItem> getInstructions(Question huntingQuestion, String nativeWorkerId);

    /**
     * @return list unread FAQ for this worker, if requested HIT runs one of we
     *         already know
     */
    List<FAQItem> getFAQItems(Question question, String nativeWorkerId);

    /** Saves state of items to database. */
    void saveReadInstruction(Long workerId, WorkerDisplayedItemType type, String workerHitId,
            String... workerDisplayedItemIds);

    /**
     * Records the question's items of this type as unread for the worker.
     */
    void saveUnreadItems(Long workerId, WorkerDisplayedItemType type, Long questionId);

    /**
     * @return list of display item ids
     */
    Set<Long> getDisplayedItemIds(Long workerId, String requesterHitId, WorkerDisplayedItemType type);
}
