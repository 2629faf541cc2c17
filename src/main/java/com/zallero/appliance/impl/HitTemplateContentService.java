/*
 * Persists submission data items for hits and writes gold answers onto them.
 * createBasedOnExistQuestions drops ADDITIONAL items from the input and picks gold items either by
 * chance per regular item or all at once. It hands both lists to the mix strategy service, which
 * returns one list per hit, and each list is saved with the run id. The create overloads all end
 * in the three-argument one, which stamps run and crowd ids before each repository create. The
 * variants that take a merge key first fold items sharing that key's value into one item, then
 * copy each saved item's id into originalItemId.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HitTemplateContentService implements IHitTemplateContentService {

    @Autowired
    private ISubmissionDataItemRepository dataItemRepository;

    @Autowired
    private IHitDataItemService dataItemService;

    @Autowired
    private IQuestionMixStrategyService questionMixStrategyService;

    @Override
    @Transactional(readOnly = true)
    public List<Integer> getOriginalLineNumbers(Long hitId) {
        // Returns line numbers in the order the data item service lists the hit's items;
        // duplicates and nulls pass through unchanged.
        List<HitSubmissionDataItem> items = dataItemService.getByHitId(hitId);
        return items.stream()
                .map(HitSubmissionDataItem::getLineNo)
                .collect(Collectors.toList());
    }

    @Override
    public List<List<HitSubmissionDataItem>> createBasedOnExistQuestions(Iterable<HitSubmissionDataItem> items,
            List<HitSubmissionDataItem> existGoldItems, QuestionMixStrategy mixStrategy, Run run) {
        // Only non-ADDITIONAL items count as regular questions, since ADDITIONAL is the type
        // createGoldItem gives gold items.
        List<HitSubmissionDataItem> existItems = new ArrayList<>();
        for (HitSubmissionDataItem hitDataItem : items) {
            if (hitDataItem.getType() != ContentItemSourceEnum.ADDITIONAL) {
                existItems.add(hitDataItem);
            }
        }
        List<HitSubmissionDataItem> existGoldItemsToMix = new ArrayList<>();
        Integer goldPercentage = mixStrategy.getGoldPercentage();
        if (mixStrategy.isGoldRatio() && goldPercentage != null) {
            // for each regular item, pick the next gold item with the configured probability
            Random random = new Random();
            int index = 0;
            // Example: goldPercentage 25 gives 0.25, so with 8 regular items about 2 rolls
            // succeed, each taking the next unused gold item in list order.
            double portionValue = (goldPercentage / 100.0);
            for (int i = 0; i < existItems.size(); i++) {
                double nextDouble = random.nextDouble();
                if (nextDouble <= portionValue) {
                    HitSubmissionDataItem hitSubmissionDataItem = getHitDataItem(existGoldItems, index);
                    if (hitSubmissionDataItem != null) {
                        existGoldItemsToMix.add(hitSubmissionDataItem);
                    }
                    // The index advances on every successful roll even when the gold list has run
                    // out, so later rolls add nothing once index passes its size.
                    index++;
                }
            }
        } else {
            // Without a gold ratio, or with a null percentage, every supplied gold item goes to
            // the mix service and the count per hit is left to it.
            existGoldItemsToMix.addAll(existGoldItems);
        }
        return saveAndReturnObject(existItems, existGoldItemsToMix, mixStrategy, run);
    }

    @Override
    public void create(List<HitSubmissionDataItem> taskQuestions) {
        create(taskQuestions, null);
    }

    @Override
    public void create(List<HitSubmissionDataItem> items, Long runId) {
        create(items, runId, null);
    }

    @Override
    public void create(List<HitSubmissionDataItem> items, Long runId, Long destinationCrowdId) {
        // Mutates each item in place; passing null for runId or destinationCrowdId overwrites any
        // value already on the item.
        for (HitSubmissionDataItem blockItem : items) {
            blockItem.setRunId(runId);
            blockItem.setDestinationCrowdId(destinationCrowdId);
            dataItemRepository.create(blockItem);
        }
    }

    @Override
    public void createNewGoldQuestion(Map<String, String> goldAnswers, String campaignUUID, Boolean isSandbox, boolean useExistingDataItem, boolean isMarkedAsGold) {
        createNewGoldQuestion(goldAnswers, campaignUUID, isSandbox, useExistingDataItem, null, isMarkedAsGold);
    }

    @Override
    public void createNewGoldQuestion(Map<String, String> goldAnswers, String campaignUUID, Boolean sandbox, boolean useExistingDataItem, AwsHit hit, boolean markedAsGold) {
        // Sorting keeps all keys of one data item next to each other, since every key with the
        // prefix "12_" sorts into one contiguous block, so each item is loaded and merged once.
        List<String> questionIds = new ArrayList<>(goldAnswers.keySet());
        Collections.sort(questionIds);

        String currentId = "";
        HitSubmissionDataItem goldItem = null;
        for (String questionId : questionIds) {
            // keys have the form "<dataItemId>_<attributeName>"
            String tempId = questionId.substring(0, questionId.indexOf('_'));
            String tempName = questionId.substring(tempId.length() + 1, questionId.length());

            // Each data item is loaded once, on the first key of its run; all its keys are then
            // applied to the same gold item.
            if (!tempId.equals(currentId)) {
                currentId = tempId;
                // The previous item's gold item is saved before the next is loaded, because
                // goldItem is about to be replaced.
                if (goldItem != null) {
                    dataItemRepository.merge(goldItem);
                }
                HitSubmissionDataItem hitDataItem = dataItemRepository.getById(Long.valueOf(tempId));
                // When the id is not found, goldItem becomes null and every remaining key for that
                // id is skipped by the check below.
                goldItem = hitDataItem == null ? null : createGoldItem(hit, markedAsGold, useExistingDataItem, hitDataItem);
            }
            if (goldItem == null) {
                continue;
            }

            String answer = goldAnswers.get(questionId);
            boolean found = false;
            // Answers are stored under "gold_" plus the attribute name; an existing value of that
            // name is overwritten, otherwise a new value is appended.
            String goldName = NativeContentConverter.GOLD_PREFIX + tempName;
            for (HitSubmissionDataItemValue value : goldItem.getValues()) {
                if (goldName.equals(value.getName())) {
                    value.setValue(answer);
                    found = true;
                    break;
                }
            }

            goldItem.updateJsonFromValues();

            if (!found) {
                createGoldItemValue(goldItem, answer, goldName);
            }
        }
        // Saves the last gold item, which the loop itself never reaches because no following id
        // triggers the merge.
        if (goldItem != null) {
            dataItemRepository.merge(goldItem);
        }
    }

    @Override
    public void create(List<HitSubmissionDataItem> dataItems, Long runId, Long fileId, String mergeKey) {
        if (StringUtils.isNotBlank(mergeKey)) {
            mergeHitSubmissionDataItems(dataItems, mergeKey);
        }
        // Takes the two-argument path, so destinationCrowdId is set to null.
        create(dataItems, runId);
        for (HitSubmissionDataItem item : dataItems) {
            // Copies the id the item holds after create, so each saved item points to itself as
            // its original.
            item.setOriginalItemId(item.getId());
        }
    }

    @Override
    public void addQuestions(List<HitSubmissionDataItem> dataItems, Long runId, String mergeKey) {
        if (StringUtils.isNotBlank(mergeKey)) {
            mergeHitSubmissionDataItems(dataItems, mergeKey);
        }
        mergeAndSaveQuestions(runId, dataItems, mergeKey);
    }

    private void mergeHitSubmissionDataItems(List<HitSubmissionDataItem> items, String mergeKey) {
        // Insertion order keeps the first item met for each key value as the one that survives.
        Map<String, HitSubmissionDataItem> itemsMapAsc = new LinkedHashMap<>();
        Iterator<HitSubmissionDataItem> it = items.iterator();

        while (it.hasNext()) {
            HitSubmissionDataItem item = it.next();
            // Items with no value under mergeKey are never merged and stay in the list.
            HitSubmissionDataItemValue value = item.getValue(mergeKey);

            if (value != null) {
                String atomValue = value.getValue();
                HitSubmissionDataItem savedItem = itemsMapAsc.get(atomValue);
                if (savedItem == null) {
                    itemsMapAsc.put(atomValue, item);
                } else {
                    savedItem.addDataItemValues(item, mergeKey);
                    // Removes through the iterator, so the caller's list shrinks and must be
                    // modifiable. Example: key values A, B, A leave two items, with the third
                    // folded into the first.
                    it.remove();
                }
            }
        }
    }

    private void mergeAndSaveQuestions(Long runId, List<HitSubmissionDataItem> items, String mergeKey) {
        // Compares new items only against items already stored with this run id, not against each
        // other.
        List<HitSubmissionDataItem> alreadyCreatedItems = dataItemRepository.findByProperty("runId", runId);
        List<HitSubmissionDataItem> notMergedItems = new ArrayList<>();
        if (StringUtils.isNotBlank(mergeKey)) {
            for (HitSubmissionDataItem item : items) {
                boolean merged = false;
                for (HitSubmissionDataItem existItem : alreadyCreatedItems) {
                    // The inner loop does not stop at a match, so an item whose key matches
                    // several stored items is added to each of them.
                    if (existItem.isSameByKey(mergeKey, item)) {
                        existItem.addDataItemValues(item, mergeKey);
                        dataItemRepository.merge(existItem);
                        merged = true;
                    }
                }
                if (!merged) {
                    notMergedItems.add(item);
                }
            }
        } else {
            // With no merge key, every item is created as given.
            notMergedItems = items;
        }
        create(notMergedItems, runId);
        for (HitSubmissionDataItem item : notMergedItems) {
            item.setOriginalItemId(item.getId());
        }
    }

    private List<List<HitSubmissionDataItem>> saveAndReturnObject(List<HitSubmissionDataItem> questions, List<HitSubmissionDataItem> goldQuestions, QuestionMixStrategy qms, Run run) {
        List<List<HitSubmissionDataItem>> hitsItems = questionMixStrategyService.mixExactGoldQuantity(qms, questions, goldQuestions);
        for (List<HitSubmissionDataItem> hitsItem : hitsItems) {
            // Every hit list is saved with the run id and a null destination crowd id.
            create(hitsItem, run.getId());
        }
        return hitsItems;
    }

    private void createGoldItemValue(HitSubmissionDataItem goldDataItem, String answer, String goldName) {
        HitSubmissionDataItemValue value = new HitSubmissionDataItemValue();
        value.setName(goldName);
        value.setValue(answer);
        goldDataItem.getValues().add(value);
        goldDataItem.updateJsonFromValues();
    }

    /**
     * With an existing item, the loaded entity itself becomes the gold item. Otherwise a new
     * ADDITIONAL item on the hit receives a copy of the source's JSON values, so the source is
     * left unchanged.
     */
    private HitSubmissionDataItem createGoldItem(AwsHit hit, boolean markedAsGold, boolean useExistingDataItem, HitSubmissionDataItem dataItem) {
        HitSubmissionDataItem goldItem;
        if (useExistingDataItem) {
            goldItem = dataItem;
            goldItem.setType(ContentItemSourceEnum.ADDITIONAL);
            goldItem.setMarkedGold(markedAsGold);
        } else {
            goldItem = new HitSubmissionDataItem(hit.getId(), ContentItemSourceEnum.ADDITIONAL);
            goldItem.setJsonDataItemValues(dataItem.getJsonDataItemValues());
        }
        return goldItem;
    }

    private HitSubmissionDataItem getHitDataItem(List<HitSubmissionDataItem> existGoldItems, int index) {
        // Returns null rather than throwing when the gold list is null, empty or shorter than
        // index plus one.
        if (!CollectionUtils.isEmpty(existGoldItems) && existGoldItems.size() > index) {
            return existGoldItems.get(index);
        }
        return null;
    }
}
