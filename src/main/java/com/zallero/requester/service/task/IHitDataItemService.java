/*
 * Declares reads and writes of HitSubmissionDataItem records keyed by Long, scoped by run,
 * campaign or hit. These cover counts, column names, values, gold item marking, input values and a
 * byte array of a step's main data. It also builds IHitItemProvider instances for main and gold
 * items, the main ones from previous iteration results given as HitItemsDescriptor lists.
 */
package com.zallero.requester.service.task;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.question.HitItemsDescriptor;
import com.zallero.requester.service.question.IHitItemProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Define the service specifications to handle the life cycle operation on
 * HitSubmissionDataItem.
 */
public interface IHitDataItemService extends IBaseService<HitSubmissionDataItem, Long> {

    List<AwsHitQuestion> getRelatedQuestionForRun(Long runId, Long itemId);

    /**
     * The result maps a Long key to a Pair holding a HitSubmissionDataItem and an
     * AwsHitProcessingStatusEnum, built from a run id and a list of item ids.
     */
    Map<Long, Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum>> findRelatedItems(Long runId, List<Long> itemId);

    public void mergeInputDataToAssignment(AwsHitAssignment assignment, Question question);

    public IHitItemProvider createMainItemsProvider(List<HitItemsDescriptor> previousIterationResults, Long runId);

    /**
     * Unlike the main provider, this takes a whole Run plus the isDirectRun flag rather than a run
     * id.
     */
    public IHitItemProvider createGoldItemsProvider(Run run, boolean isDirectRun);

    void unmarkGoldItems(List<Long> itemIds);

    public Map<Long, Long> getItemOriginalIdIndex(Set<Long> idsToMap);

    public List<String> getColumnsByRunId(Long runId);

    public byte[] generateMainDataOfStep(Long stepId);

    /**
     * The count is narrowed by ContentItemSourceEnum and returned boxed as Long.
     */
    public Long getCountByRunId(Long runId, ContentItemSourceEnum type);

    public List<HitSubmissionDataItem> getByCampaignId(Long campaignId);

    List<HitSubmissionDataItem> getByRunId(Long runId);

    List<HitSubmissionDataItem> getByHitId(Long hitId);

    List<Long> getIdsByHitId(Long hitId);

    int getByRunIdAndColumnName(Long runId, String columnName);

    public void deleteItemsByCampaignId(Long campaignId, List<Long> itemIds);

    public void addGoldItemsForCampaign(Long campaignId, List<HitSubmissionDataItem> itemsToAdd);

    /**
     * Differs from addGoldItemsForCampaign by working on a run and taking an isCallback flag.
     */
    public void addGoldItemsForRun(Long runId, List<HitSubmissionDataItem> itemsToAdd, boolean isCallback);

    public String addInputValues(Long runId, Map<String, String> inputValues);

    List<HitSubmissionDataItem> getMarkedGoldItemsByRunId(Long runId);

    List<HitSubmissionDataItem> getMarkedGoldItemsByCampaignId(Long campaignId);

    Map<Long, List<HitSubmissionDataItem>> getByHitIds(List<Long> hitIds);

    Map<Long, List<Long>> getIdsByHitIds(Collection<Long> ids);

    Map<Long, List<Long>> getIdsByRunIdGroupedByHitId(Long runId);

    /**
     * Returns a nested String-to-String map per Long key, given hit ids and a collection of column
     * names.
     */
    Map<Long, Map<String, String>> getValuesByHitIds(List<Long> hitIds, Collection<String> columnNames);

    Set<Long> loadOriginalItemIds(Set<Long> itemIds);

    Set<Long> loadWaitingHitIdsByRunAndOriginalItemIds(Long runId, Set<Long> originalItemIds);
}
