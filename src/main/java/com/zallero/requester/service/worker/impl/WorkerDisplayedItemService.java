/*
 * Tracks which instruction and FAQ items of a question a worker has already seen, using
 * WorkerDisplayedItem records kept by the repository. The getters copy that stored state onto the
 * question's own item objects as a read flag. The save methods add read records or mark records
 * deleted. The public predicates and comparator work on that read flag, so they only give useful
 * results after getInstructions or getFAQItems has filled it in.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.FAQItem;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.WorkerDisplayedItem;
import com.zallero.requester.model.enums.WorkerDisplayedItemType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.worker.IWorkerDisplayedItemService;
import com.zallero.dorsadex.repository.worker.IWorkerDisplayedItemRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WorkerDisplayedItemService extends BaseService<WorkerDisplayedItem, Long> implements IWorkerDisplayedItemService {

    public static final Predicate<InstructionItem> REQUIRED_OR_TEST = i -> i != null && Boolean.TRUE.equals(i.getRequired());

    /**
     * Matches only items whose required flag is TRUE and whose read flag is not yet set.
     */
    public static final Predicate<InstructionItem> REQUIRED_UNREAD = i -> i != null && Boolean.TRUE.equals(i.getRequired()) && !i.isRead();

    /**
     * Matches only items whose required flag is explicitly FALSE, so an item with a null required
     * flag is never counted as unread here.
     */
    public static final Predicate<InstructionItem> UNREAD = i -> i != null && Boolean.FALSE.equals(i.getRequired()) && !i.isRead();

    public static final Predicate<FAQItem> UNREAD_FAQ_ITEMS = i -> i != null && !i.isRead();

    public static final Predicate<InstructionItem> NOT_REQUIRED_OR_REQUIRED_READ = input -> input != null && (Boolean.FALSE.equals(input.getRequired()) || (Boolean.TRUE.equals(input.getRequired()) && input.isRead()));

    /**
     * Puts not-required items first, then required-read items, then required-unread items; items
     * in the same group compare as 0. For example, [required-unread, not-required, required-read]
     * sorts to [not-required, required-read, required-unread]. getRequired() is unboxed, so both
     * items must have a non-null required flag.
     */
    public static final Comparator<InstructionItem> NOT_REQ_REQ_READ_REQ_UNREAD = (o1, o2) -> {
        int res = 0;
        if (!o1.getRequired() && o2.getRequired()) {
            res = -1;
        } else if (o1.getRequired() && !o2.getRequired()) {
            res = 1;
        } else if (o1.getRequired() && o1.isRead() && (!o2.getRequired() || !o2.isRead())) {
            res = -1;
        } else if (!(o1.getRequired() && o1.isRead()) && o2.getRequired() && o2.isRead()) {
            res = 1;
        } else if (o1.getRequired() && !o1.isRead() && (!o2.getRequired() || o2.isRead())) {
            res = -1;
        } else if ((!o1.getRequired() || o1.isRead()) && o2.getRequired() && !o2.isRead()) {
            res = 1;
        }
        return res;
    };

    @Autowired
    private IWorkerDisplayedItemRepository repository;

    /**
     * Sets the read flag in place on the question's own item objects and returns that same list. A
     * null or empty list is returned as it is, without a repository query.
     */
    @Override
    public List<InstructionItem> getInstructions(Question question, String nativeWorkerId) {
        List<InstructionItem> instructionItems = question.getInstructionItems();
        if (CollectionUtils.isNotEmpty(instructionItems)) {
            Set<Long> displayedItemIds = getDisplayedItemIds(question.getId(), nativeWorkerId, WorkerDisplayedItemType.INSTRUCTION);
            for (InstructionItem instructionItem : instructionItems) {
                // Item ids are matched against the set of displayed ids stored for this question,
                // worker and type. Any item not in the set is set back to unread, so flags left
                // over from an earlier call do not carry over.
                instructionItem.setRead(displayedItemIds.contains(instructionItem.getId()));
            }
        }
        return instructionItems;
    }

    @Override
    public List<FAQItem> getFAQItems(Question question, String nativeWorkerId) {
        List<FAQItem> faqItems = question.getFaqItems();
        if (CollectionUtils.isNotEmpty(faqItems)) {
            Set<Long> displayedItemIds = getDisplayedItemIds(question.getId(), nativeWorkerId, WorkerDisplayedItemType.FAQ);
            for (FAQItem faqItem : faqItems) {
                faqItem.setRead(displayedItemIds.contains(faqItem.getId()));
            }
        }
        return faqItems;
    }

    @Override
    public void saveReadInstruction(Long questionId, WorkerDisplayedItemType type, String nativeWorkerId, String... instructionItemId) {
        List<WorkerDisplayedItem> list = new ArrayList<>();
        WorkerDisplayedItem displayedItem;
        for (String itemId : instructionItemId) {
            displayedItem = new WorkerDisplayedItem();
            displayedItem.setItemType(type);
            displayedItem.setNativeWorkerId(nativeWorkerId);
            displayedItem.setObjectId(Long.valueOf(itemId));
            displayedItem.setQuestionId(questionId);
            list.add(displayedItem);
        }
        repository.saveOrUpdate(list);
    }

    @Override
    public void saveUnreadItems(Long questionId, WorkerDisplayedItemType type, Long instructionItemId) {
        repository.setStatusToDeleted(questionId, type, instructionItemId);
    }

    @Override
    public Set<Long> getDisplayedItemIds(Long questionId, String nativeWorkerId, WorkerDisplayedItemType itemType) {
        return repository.getDisplayedItemIds(questionId, nativeWorkerId, itemType);
    }

    @Override
    protected IGenericRepository<WorkerDisplayedItem, Long> getRepository() {
        return repository;
    }
}
