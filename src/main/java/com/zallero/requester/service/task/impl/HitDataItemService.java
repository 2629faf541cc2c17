/*
 * Manages the submission data items of runs and campaigns, each holding named values that are also
 * kept as a JSON string. It builds the item providers used to fill hits with main and gold items,
 * copies item input values into assignment answers, moves items in and out of gold status, and
 * edits item values. Most of the remaining methods pass straight through to the item repository,
 * grouping or filtering the results where needed.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.appliance.impl.NativeContentFileConverter;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.question.HitItemsDescriptor;
import com.zallero.requester.service.question.IHitItemProvider;
import com.zallero.requester.service.question.impl.CloneRepeatedHitItemProvider;
import com.zallero.requester.service.question.impl.CyclicListHitItemProvider;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.utils.HitDataItemUtils;
import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;
import com.zallero.dorsadex.repository.task.ITaskQuestionRepository;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HitDataItemService extends BaseService<HitSubmissionDataItem, Long> implements IHitDataItemService {

    @Autowired
    private ISubmissionDataItemRepository repository;
    @Autowired
    private ITaskQuestionRepository taskQuestionRepository;
    @Autowired
    private NativeContentFileConverter nativeContentFileConverter;

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitQuestion> getRelatedQuestionForRun(Long runId, Long itemId) {

        HitSubmissionDataItem hsdi = getById(itemId);
        // The original id is the item's own id when it has no original, so copies and originals
        // resolve to the same family.
        Long originalItemId = hsdi.getOriginalItemId() != null ? hsdi.getOriginalItemId() : hsdi.getId();
        List<HitSubmissionDataItem> relatedItems = repository.findByProperty("originalItemId", originalItemId);

        List<Long> relatedItemIds = new ArrayList<>(relatedItems.size());
        relatedItemIds.addAll(relatedItems.stream().map(HitSubmissionDataItem::getId).collect(Collectors.toList()));
        // Adds the original item's id, loaded from the repository, next to its copies. For
        // original 7 with copies 42 and 43, the ids are [42, 43, 7].
        relatedItemIds.add(repository.getById(originalItemId).getId());

        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("runId").eq(runId));
        // Selects the run's questions whose itemId is any member of that family.
        criteria.add(SimpleCriteriaBuilder.Expression.forName("itemId").in(relatedItemIds.toArray()));

        return taskQuestionRepository.getByCriteria(criteria);

    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum>> findRelatedItems(Long runId, List<Long> itemOfInterestIds) {
        return repository.findRelatedItems(runId, itemOfInterestIds);
    }

    @Override
    public void mergeInputDataToAssignment(AwsHitAssignment assignment, Question question) {

        Set<String> answerNames = assignment.getAllAnswers().keySet();

        // For each item of the assignment, each value either becomes a new answer or, when an
        // answer already covers it, may cause an existing answer to be dropped.
        for (Long dataItemId : assignment.getDataItemIds()) {
            HitSubmissionDataItem hsdi = getById(dataItemId);
            if (hsdi != null) {
                for (HitSubmissionDataItemValue value : hsdi.getValues()) {

                    if (isNeedToMergeDataItemValue(answerNames, value.getName(), hsdi.getId())) {

                        AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();
                        answer.setAwsHitAssignment(assignment);
                        // Answer names are "<itemId>_<valueName>". Item 15 with value city gives
                        // "15_city".
                        answer.setFormInputName(hsdi.getId() + "_" + value.getName());
                        answer.setFormInputValue(value.getValue());
                        answer.initFormInputNameFields(question);
                        assignment.getAwsHitAssignmentAnswers().add(answer);

                    } else {
                        // An existing answer named "<itemId>_<answerCode>" is removed only when a
                        // matching _toCheck or _skipCheck answer also exists; otherwise the
                        // answers stay untouched.
                        AwsHitAssignmentAnswer replacementAnswer = lookupReplacementAnswer(
                                assignment.getAwsHitAssignmentAnswers(), value.getName(), hsdi.getId());
                        if (replacementAnswer != null) {
                            assignment.getAwsHitAssignmentAnswers().remove(replacementAnswer);
                        }
                    }
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public IHitItemProvider createGoldItemsProvider(Run run, boolean useGoldBucket) {
        // The number of gold rows requested comes from the run's mix strategy, drawn at random
        // from the active campaign's bucket or from the run's own gold items.
        int goldCount = run.getMixStrategy().getAdditionalRows();
        List<HitSubmissionDataItem> items;
        if (useGoldBucket) {
            Long campaignId = run.getActiveCampaign().getId();
            items = repository.getRandomGoldItemsByCampaignId(campaignId, goldCount);
        } else {
            items = repository.getRandomGoldItemsByRunId(run.getId(), goldCount);
        }
        return new CloneRepeatedHitItemProvider(items, items.size() + 1);
    }

    @Override
    @Transactional(readOnly = true)
    public IHitItemProvider createMainItemsProvider(List<HitItemsDescriptor> descriptors, Long runId) {

        // first ends as the smallest main index over all descriptors, and limit adds each
        // descriptor's main item count once per index. Descriptors with indices [4,5] and count 3
        // plus [2] and count 3 give first 2 and limit 9.
        int first = Integer.MAX_VALUE;
        int limit = 0;
        for (HitItemsDescriptor descr : descriptors) {
            for (int itemIndex : descr.getMainIndices()) {
                first = Math.min(first, itemIndex);
                limit += descr.getMainItemsCount();
            }
        }

        List<HitSubmissionDataItem> items = repository.getItems(runId, ContentItemSourceEnum.MAIN, first, limit);
        // Only an empty result throws; fewer items than limit are accepted and passed on.
        if (items.isEmpty()) {
            String message = String.format("Expected %s submissions, existing %s submissions", limit,
                    items.size());
            throw new IllegalStateException(message);
        }
        // The provider is given the fetched items and the starting offset first.
        return new CyclicListHitItemProvider(items, first);
    }

    @Override
    public void unmarkGoldItems(List<Long> goldItemIds) {

        List<HitSubmissionDataItem> hitSubItemsToUnmark = getByIds(goldItemIds);
        for (HitSubmissionDataItem item : hitSubItemsToUnmark) {
            item.setType(ContentItemSourceEnum.MAIN);
            item.setMarkedGold(false);

            // Values are rebuilt from the stored JSON, not from the in-memory list. Names starting
            // with gold_ are dropped and the JSON is regenerated. Blank JSON leaves the values as
            // they are.
            String values = item.getJsonDataItemValues();
            if (StringUtils.isNotBlank(values)) {
                HitSubmissionDataItemValue[] hitSubArray = GsonUtils.GSON.fromJson(values, HitSubmissionDataItemValue[].class);

                List<HitSubmissionDataItemValue> unmarkedHibSubValues = Arrays.stream(hitSubArray)
                        .filter(hitSubmissionValue -> !hitSubmissionValue.getName().startsWith("gold_"))
                        .collect(Collectors.toList());

                item.setValues(unmarkedHibSubValues);
                item.updateJsonFromValues();
            }

        }

        // All items are saved together in one call after every item has been changed.
        repository.saveOrUpdate(hitSubItemsToUnmark);

    }


    @Override
    @Transactional(readOnly = true)
    public Map<Long, Long> getItemOriginalIdIndex(Set<Long> itemIds) {
        return repository.getItemOriginalIdIndex(itemIds);
    }

    @Override
    public List<String> getColumnsByRunId(Long runId) {
        return repository.getColumnsByRunId(runId);
    }

    /**
     * Takes all MAIN items of the run and converts them to file bytes through the native content
     * converter.
     */
    @Override
    public byte[] generateMainDataOfStep(Long runId) {
        List<HitSubmissionDataItem> mainItems = repository.getItems(runId, ContentItemSourceEnum.MAIN);
        return nativeContentFileConverter.convertToByteArray(mainItems);
    }

    @Override
    public Long getCountByRunId(Long runId, ContentItemSourceEnum type) {
        Map<String, Object> params = new HashMap<>();
        params.put("runId", runId);
        // A null type counts the run's items of every type.
        if (type != null) {
            params.put("type", type);
        }
        return repository.countByProperties(params);
    }

    @Override
    public List<HitSubmissionDataItem> getByCampaignId(Long runId) {
        // Filters on the campaignId property using the id that is passed in.
        return repository.findByProperty("campaignId", runId);
    }

    @Override
    public List<HitSubmissionDataItem> getByRunId(Long runId) {
        return repository.findByProperty("runId", runId);
    }

    @Override
    public int getByRunIdAndColumnName(Long runId, String columnName) {
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("runId").eq(runId));
        // A null or empty column name drops the filter, so the count covers every item of the run.
        // Otherwise the item's values JSON is matched against the name with a like expression.
        if (StringUtils.isNoneEmpty(columnName)) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("jsonDataItemValues").like(columnName));
        }

        return repository.getCountByCriteria(criteria);
    }

    @Override
    public List<HitSubmissionDataItem> getByHitId(Long hitId) {
        return repository.findByProperty("hitId", hitId);
    }

    @Override
    public List<Long> getIdsByHitId(Long hitId) {
        return repository.findIdsByProperty("hitId", hitId);
    }

    @Override
    public void deleteItemsByCampaignId(Long campaignId, List<Long> itemIds) {
        repository.deleteItemsByCampaignId(campaignId, itemIds);
    }

    @Override
    public void addGoldItemsForCampaign(Long campaignId, List<HitSubmissionDataItem> goldItems) {
        // Each item is turned into an ADDITIONAL item of the campaign and saved separately;
        // existing campaign gold is not removed.
        for (HitSubmissionDataItem item : goldItems) {
            item.setType(ContentItemSourceEnum.ADDITIONAL);
            item.setCampaignId(campaignId);
            save(item);
        }
    }

    @Override
    public void addGoldItemsForRun(Long runId, List<HitSubmissionDataItem> goldItems, boolean markAsGold) {
        // The run's existing gold items are deleted first, with markAsGold passed through to the
        // repository, so the new list replaces them.
        repository.deleteGoldItemsByRunId(runId, markAsGold);
        for (HitSubmissionDataItem item : goldItems) {
            item.setType(ContentItemSourceEnum.ADDITIONAL);
            item.setRunId(runId);
            save(item);
        }
    }

    @Override
    public String addInputValues(Long hitId, Map<String, String> newValues) {
        // An empty map returns null and touches no item.
        if (newValues.isEmpty()) {
            return null;
        }
        List<HitSubmissionDataItem> items = getByHitId(hitId);
        for (HitSubmissionDataItem item : items) {
            Map<String, String> valueMap = item.getValuesAsMap();
            for (Map.Entry<String, String> newValueEntry : newValues.entrySet()) {
                String newName = newValueEntry.getKey();
                String newValue = newValueEntry.getValue();
                // Existing names have every value with that name overwritten; new names are
                // appended. The JSON is then rebuilt before saving, so both forms stay in step.
                if (valueMap.containsKey(newName)) {
                    for (HitSubmissionDataItemValue itemValue : item.getValues()) {
                        if (itemValue.getName().equals(newName)) {
                            itemValue.setValue(newValue);
                        }
                    }
                } else {
                    item.getValues().add(new HitSubmissionDataItemValue(newName, newValue));
                }
            }
            item.updateJsonFromValues();
            save(item);
        }
        // Returns the JSON of the first item of the hit. If the hit has no items, next() throws
        // NoSuchElementException.
        return items.iterator().next().getJsonDataItemValues();
    }

    @Override
    @Transactional(readOnly = true)
    public List<HitSubmissionDataItem> getMarkedGoldItemsByRunId(Long runId) {
        Map<String, Object> params = new HashMap<>();
        params.put("runId", runId);
        params.put("markedGold", true);
        return repository.findByProperties(params);
    }

    @Override
    public List<HitSubmissionDataItem> getMarkedGoldItemsByCampaignId(Long campaignId) {
        Map<String, Object> params = new HashMap<>();
        params.put("campaignId", campaignId);
        params.put("markedGold", true);
        return repository.findByProperties(params);
    }

    @Override
    public Map<Long, List<HitSubmissionDataItem>> getByHitIds(List<Long> hitIds) {
        // Groups the items by hitId in one query; ids with no items are absent from the result.
        List<HitSubmissionDataItem> items = repository.findByProperty("hitId", hitIds);
        Map<Long, List<HitSubmissionDataItem>> result = new HashMap<>();
        for (HitSubmissionDataItem item : items) {
            Long hitId = item.getHitId();
            if (!result.containsKey(hitId)) {
                result.put(hitId, new ArrayList<>());
            }
            result.get(hitId).add(item);
        }
        return result;
    }

    @Override
    public Map<Long, List<Long>> getIdsByHitIds(Collection<Long> hitIds) {
        return repository.getIdsByHitIdsGroupedByHitId(hitIds);
    }

    @Override
    public Map<Long, List<Long>> getIdsByRunIdGroupedByHitId(Long runId) {
        return repository.getIdsByRunIdGroupedByHitId(runId);
    }

    @Override
    public Map<Long, Map<String, String>> getValuesByHitIds(List<Long> hitIds, Collection<String> columnNames) {
        Map<Long, List<HitSubmissionDataItem>> itemsMap = getByHitIds(hitIds);
        Map<Long, Map<String, String>> result = new HashMap<>();
        for (Map.Entry<Long, List<HitSubmissionDataItem>> entry : itemsMap.entrySet()) {
            Map<String, String> valuesMap = HitDataItemUtils.itemsToValuesMap(entry.getValue());
            if (CollectionUtils.isNotEmpty(columnNames)) {
                // Removing keys through keySet narrows the map itself, leaving only the requested
                // columns. An empty or null column list keeps all of them.
                valuesMap.keySet().retainAll(columnNames);
            }
            result.put(entry.getKey(), valuesMap);
        }
        return result;
    }

    @Override
    protected IGenericRepository<HitSubmissionDataItem, Long> getRepository() {
        return (IGenericRepository) repository;
    }

    /**
     * A value is merged only if no answer already exists under its answer code, its full name, or
     * the full name with _toCheck or _skipCheck, and its name does not start with gold_ or
     * encrypted_. For item 15, field gold_x is never merged.
     */
    private boolean isNeedToMergeDataItemValue(Set<String> answerNames, String fieldName, Long itemId) {

        String fullFieldName = itemId + "_" + fieldName;

        return !answerNames.contains(itemId + "_" + AnswerUtils.extractAnswerCode(fieldName))
                && !answerNames.contains(fullFieldName)
                && !answerNames.contains(fullFieldName + "_toCheck")
                && !answerNames.contains(fullFieldName + "_skipCheck")
                && !fieldName.startsWith("gold_")
                && !fieldName.startsWith("encrypted_");
    }

    private AwsHitAssignmentAnswer lookupReplacementAnswer(List<AwsHitAssignmentAnswer> assignmentAnswers,
                                                           String fieldName, Long itemId) {

        String fullFieldName = itemId + "_" + AnswerUtils.extractAnswerCode(fieldName);
        AwsHitAssignmentAnswer replacementAssignmentAnswer = null;
        boolean toCheckAnswerFounded = false;

        // The exact name match is case-sensitive and the last match wins; the _toCheck and
        // _skipCheck suffix match ignores case.
        for (AwsHitAssignmentAnswer assignmentAnswer : assignmentAnswers) {

            if (fullFieldName.equals(assignmentAnswer.getFormInputName())) {
                replacementAssignmentAnswer = assignmentAnswer;
            }

            if (assignmentAnswer.getFormInputName().equalsIgnoreCase(fullFieldName + "_toCheck")
                    || assignmentAnswer.getFormInputName().equalsIgnoreCase(fullFieldName + "_skipCheck")) {
                toCheckAnswerFounded = true;
            }
        }

        if (toCheckAnswerFounded && replacementAssignmentAnswer != null) {
            return replacementAssignmentAnswer;
        }
        return null;
    }

    @Override
    public Set<Long> loadOriginalItemIds(Set<Long> processedItemIds) {
        // An empty input returns an empty set without querying.
        if (processedItemIds.isEmpty()) {
            return Collections.emptySet();
        }
        return repository.loadOriginalItemIds(processedItemIds);
    }

    @Override
    public Set<Long> loadWaitingHitIdsByRunAndOriginalItemIds(Long runId, Set<Long> originalItemIds) {
        // An empty set of original ids returns an empty set without querying.
        if (originalItemIds.isEmpty()) {
            return Collections.emptySet();
        }
        return repository.loadWaitingHitIdsByRunAndOriginalItemIds(runId, originalItemIds);
    }

}
