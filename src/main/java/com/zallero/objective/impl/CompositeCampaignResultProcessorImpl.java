/*
 * Runs one workflow rule over a batch of hits from a run step, then streams the resulting records
 * into the runs of the target steps. processCompositeCampaign loads the source run and builds a
 * CompositeRuleContext holding facts for each linked run. It then either sends every fact to the
 * unconditional outcomes or passes the context to the rule executor. postProcessRule reads what
 * the rules wrote into that shared context: custom attributes, edited answers, next-step
 * activities and sent items. For each next step, createOrStreamRun creates or extends the target
 * run, turns calculated records into data items, builds HITs and marks the source hits as
 * advanced. The whole batch runs in a fresh transaction.
 */
package com.zallero.objective.impl;

import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemHistory;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.mturk.util.Numbers;
import com.zallero.objective.ICompositeCampaignResultProcessor;
import com.zallero.objective.IReworkHitService;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.objective.model.CompositeRuleDataItemContext;
import com.zallero.objective.model.CompositeStep;
import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.objective.util.WorkerActivityUtils;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.dto.WorkerActivityDTO;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLinkStatistics;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.RunRecordProcessingStatus;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICompositeStepLinkStatisticsService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.rule.IBonusService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.service.sqc.ISqcService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.run.transition.IDataItemTrackingTransitionProcessor;
import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.dorsadex.service.properties.ApplicationPropertiesBean;
import com.dorsadex.service.run.IRunAttributeService;
import com.dorsadex.service.workflow.SplitJoinService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless Spring service: every piece of state for one batch lives in the CompositeRuleContext
 * and in local collections, so concurrent batches share only the injected services.
 */
@Service
public class CompositeCampaignResultProcessorImpl implements ICompositeCampaignResultProcessor {
    private static final Logger logger = LoggerFactory.getLogger(CompositeCampaignResultProcessorImpl.class);

    @Autowired
    private IHitTemplateContentService hitTemplateContentService;
    @Autowired
    private IRuleExecutor ruleExecutor;
    @Autowired
    private IHitService hitService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IStreamService streamService;
    @Autowired
    private CompositeCampaignStorageService storageService;
    @Autowired
    private IMultipleEndpointStreamingService endpointStreamingService;
    @Autowired
    private IRunService runService;
    @Autowired
    private HitApplicationService hitApplicationService;
    @Autowired
    private IAwsHitQuestionService hitQuestionService;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private IHitDataItemService dataItemService;
    @Autowired
    private ISubmissionDataItemRepository dataItemRepository;
    @Autowired
    private IBonusService bonusService;
    @Autowired
    private RelatedAssignmentsProcessor relatedAssignmentsProcessor;
    @Autowired
    private ICompositeStepLinkStatisticsService compositeStepLinkStatisticsService;
    @Autowired
    private IReworkHitService reworkHitService;
    @Autowired
    private ITaskAssignmentService assignmentService;
    @Autowired
    private ISqcService sqcService;
    @Autowired
    private IHitSubmissionDataItemService hitSubmissionDataItemService;
    @Autowired
    private ApplicationPropertiesBean applicationProperties;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    private SplitJoinService splitJoinService;
    @Autowired
    private IRunAttributeService runAttributeService;
    /**
     * Used twice per batch: once to apply tracking to the incoming hits, and again to copy the
     * tracker from an original data item onto each item created from it.
     */
    @Autowired
    private IDataItemTrackingTransitionProcessor trackingProcessor;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public RecordStreamingResult processCompositeCampaign(long runId, long currentStepId, boolean force,
            String username, Set<StreamableAwsHitDto> hits, Set<Long> itemIds) {
        Run sourceRun = runService.getById(runId);
        // The inactive-step check comes before any context or tracking work, so a batch for a
        // disabled business-process step changes nothing and surfaces as an IllegalStateException.
        if (runService.isInactiveBusinessProcessStep(runId)) {
            logger.debug("Skipped transition of not active run #{}", sourceRun.getUuid());
            throw new IllegalStateException("Transition attempt of inactive BP step " + sourceRun.getUuid());
        }
        // Optional.get() throws NoSuchElementException when currentStepId is not among the
        // campaign's non-deleted maps, so a deleted or foreign step id aborts the batch before
        // tracking is applied.
        CampaignMap currentStep = sourceRun.getCampaign().getNonDeletedCampaignMaps().stream() // Get CampaignMap by ID
                .filter(cm -> cm.getId().equals(currentStepId))
                .findFirst()
                .get();
        trackingProcessor.applyDataItemTracking(hits, sourceRun);
        BusinessRule rule = currentStep.getBusinessRule();
        // This stopwatch is not restarted after the first trace, so the execution trace below
        // reports context creation plus rule execution together; only the result-processing trace
        // is measured on its own.
        StopWatch sw = StopWatch.createStarted();
        CompositeRuleContext compositeRuleContext = prepareRuleContext(sourceRun, currentStep, itemIds);
        logger.trace("Workflow rule context creation took : {}", sw);

        // APPROVE_ALL rules skip the rule engine entirely: every collected fact is routed to the
        // unconditional outcomes, and no rule condition is evaluated.
        if (RuleContextFlagUtils.isApproveAllRule(rule)) {
            logger.debug("APPROVE_ALL rule #{} is executed without Drools", rule.getId());
            simulateRuleExecution(compositeRuleContext);
        } else {
            ruleExecutor.executeRules(compositeRuleContext);
        }

        logger.trace("Workflow rule execution took : {}", sw);
        sw = StopWatch.createStarted();

        // All side effects on target steps happen in this call; the rule phase above only fills
        // the context.
        RecordStreamingResult res = postProcessRule(compositeRuleContext, hits, username);
        logger.trace("Workflow rule result processing took : {}", sw);
        logger.info("Streamed {} hit(s) from run #{}", hits.size(), sourceRun.getUuid());
        return res;
    }

    /**
     * Only hits whose DTO snapshot says DONE are passed on; hits still in other statuses are left
     * alone. An empty selection skips the service call, and the log line appears only when the
     * service reports at least one marked hit.
     */
    private void markNotAdvancedHitsAsProcessed(Set<StreamableAwsHitDto> hits) {
        Collection<Long> hitIds = new ArrayList<>(hits.size());
        for (StreamableAwsHitDto hit : hits) {
            if (hit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE) {
                hitIds.add(hit.getId());
            }
        }
        if (!hitIds.isEmpty()) {
            int markedHits = hitService.markNotAdvancedHitsAsProcessed(hitIds);
            if (markedHits > 0) {
                logger.info("{} hits marked as not advanced", markedHits);
            }
        }
    }

    /**
     * Simulates rule if APPROVE_ALL flag on rule is set to true
     * @param context workflow processing context
     */
    private void simulateRuleExecution(CompositeRuleContext context) {
        // Every item in every run's fact list is sent with the same flag; there is no filtering by
        // run, item or step.
        Map<Run, List<CompositeRuleDataItemContext>> facts = context.getFacts();
        for (Map.Entry<Run, List<CompositeRuleDataItemContext>> entry : facts.entrySet()) {
            List<CompositeRuleDataItemContext> items = entry.getValue();

            for (CompositeRuleDataItemContext item : items) {
                context.sendResultToUnconditionalOutcomes(item, true);
            }
        }
    }

    private RecordStreamingResult postProcessRule(CompositeRuleContext ctx, Set<StreamableAwsHitDto> allStreamingHits,
            String username) {

        // When the rules gathered no join runs, the source run alone becomes the parent that new
        // or extended target runs are linked to in fillParentChildLinks.
        Set<Run> prevRuns = ctx.getJoinRuns();
        if (prevRuns.isEmpty()) {
            prevRuns.add(ctx.getSourceRun());
        }

        String rootRunUUID = ctx.getSourceRun().getRootRunUUID();
        // Attributes the rules set on the context are written under the root run UUID before any
        // streaming, so target steps created below already belong to a tree with these attributes
        // stored.
        runAttributeService.updateStepsAttributes(rootRunUUID, ctx.getNewCustomAttributes());

        // Answer edits made by the rules are persisted before records are converted, so loading
        // questions during conversion sees the edited JSON.
        updateQuestionAnswers(ctx.getQuestionsToUpdate());

        // The streaming result is reused at the end by the join refresh, so it must hold the
        // results for every target step.
        RecordStreamingResult res = streamRecordsToTargetSteps(allStreamingHits, ctx, prevRuns);

        // Statistics are counted from the items the rules sent, independent of whether a target
        // step received any new HIT.
        recordCompositeStepLinkStatistics(rootRunUUID, ctx.getRule().getUuid(), ctx);

        relatedAssignmentsProcessor.processRelatedAssignments(ctx);

        // Old-workflow campaigns skip this marking; for them the advanced counters set in
        // createOrStreamRun are the only bookkeeping.
        if (ctx.getSourceRun().getCampaign().isNewWorkflow()) {
            markNotAdvancedHitsAsProcessed(allStreamingHits);
        }

        StopWatch sw = StopWatch.createStarted();
        splitJoinService.refreshJoinStepStatus(res, ctx.getSourceRun().getId());
        logger.trace("Workflow rule join updates took : {}", sw);

        return res;
    }

    /**
     * Only activities flagged as next step with a non-null campaign map are streamed. The child
     * run is looked up by root run UUID and campaign map id; a null result makes createOrStreamRun
     * create the step run. Every step's results are added to one RecordStreamingResult seeded with
     * all hits of the batch.
     */
    private RecordStreamingResult streamRecordsToTargetSteps(Set<StreamableAwsHitDto> allStreamingHits,
            CompositeRuleContext ctx,
            Set<Run> prevRuns) {
        RecordStreamingResult res = new RecordStreamingResult(allStreamingHits);
        for (CompositeStep activity : ctx.getActivities()) {
            if (activity.isNextStep()) {
                CampaignMap next = activity.getActivity();
                if (next != null) {
                    Run childRun =
                            runService.findStepByCampaignMap(ctx.getSourceRun().getRootRunUUID(), next.getId());
                    TargetStepStreamResults stepStreamingResults =
                            createOrStreamRun(childRun, activity, next, prevRuns,
                                    allStreamingHits, ctx);
                    res.addStepResults(stepStreamingResults);
                }
            }
        }
        return res;
    }

    private void recordCompositeStepLinkStatistics(String rootRunUUID, String ruleUUID,
            CompositeRuleContext compositeRuleContext) {
        // Existing counters for this root run and rule are loaded keyed by outcome id, so counts
        // accumulate across batches instead of restarting.
        Map<String, CompositeStepLinkStatistics> statisticsMap =
                compositeStepLinkStatisticsService.findByRunAndRule(rootRunUUID, ruleUUID);

        // Each sent item adds one to every outcome it reached. For example, three sent items each
        // with outcomes {A, B} raise both A and B by 3 in this pass.
        for (CompositeRuleDataItemContext dataItemContext : compositeRuleContext.getSentItems().keySet()) {
            Set<String> outcomeIds = dataItemContext.getOutcomeIds();
            processDestinationSteps(outcomeIds, ruleUUID, rootRunUUID, statisticsMap);
        }

        // Every loaded entry is saved again, including ones no item touched in this batch.
        saveStatistics(statisticsMap.values());
    }

    private void processDestinationSteps(Set<String> outcomeIds, String ruleUUID, String rootRunUUID,
            Map<String, CompositeStepLinkStatistics> statisticsMap) {
        for (String outcomeId : outcomeIds) {
            CompositeStepLinkStatistics statistics;
            // A missing outcome gets a fresh counter that is stored in the map, so later items in
            // the same pass increment that same object rather than creating another.
            if (statisticsMap.containsKey(outcomeId)) {
                statistics = statisticsMap.get(outcomeId);
            } else {
                statistics = new CompositeStepLinkStatistics(rootRunUUID, ruleUUID, outcomeId);
                statisticsMap.put(outcomeId, statistics);
            }
            statistics.incrementRecordsCount();
        }
    }

    private void saveStatistics(Collection<CompositeStepLinkStatistics> statisticsCollection) {
        // One save call per counter; there is no batch save.
        for (CompositeStepLinkStatistics statistics : statisticsCollection) {
            compositeStepLinkStatisticsService.save(statistics);
        }
    }

    private void updateQuestionAnswers(Set<AwsHitQuestion> udpatedQuestions) {
        // The questions from the context are not saved directly. Each is reloaded by id, its JSON
        // is rebuilt from its in-memory items, and only that JSON is copied to the loaded entity
        // before saving. Other field changes on the context copy are not persisted.
        for (AwsHitQuestion updatedQuestion : udpatedQuestions) {
            AwsHitQuestion question = hitQuestionService.getById(updatedQuestion.getId());

            updatedQuestion.updateJsonAnswersFromItems();
            question.setJsonAnswers(updatedQuestion.getJsonAnswers());
            hitQuestionService.save(question);
        }
    }

    /**
     * Convert collection of SubmissionResult to TaskData dataItems
     * @param sourceRun last run
     * @param destinationRun
     *            Destination childRun, if exists it will be extended; and new childRun will be created if not
     * @param calculatedQuestions
     *            calculated from drools questions
     * @param taskDataItems
     *            SubmissionDataItems which will be converted to AWSHITs
     * @param targetHitMapping hits mapping which retrieved from rule context
     * @param isModeration workflow step has moderation feature
     * @param answersToAddToReviewingHit
     *            answers that have to be updated for reviewing worker because of manual editing
     * @param reworkNotificationItems HitSubmissionDataItem items that must be marked as
     *        reworkNotification.
     * @return work done descriptor
     */
    private TargetStepStreamResults convertSubmissionResultDTO(Run sourceRun, Run destinationRun,
            List<SubmissionResultDTO> calculatedQuestions,
            Set<HitSubmissionDataItem> taskDataItems,
            CompositeProcessingHitMapping targetHitMapping,
            boolean isModeration,
            Collection<String> answersToAddToReviewingHit,
            Set<HitSubmissionDataItem> reworkNotificationItems) {

        // Questions are grouped by item id once for the whole list, so each record later finds its
        // question without another query.
        Map<Long, List<AwsHitQuestion>> submissionQuestionMap = getSubmissionResultQuestionMap(calculatedQuestions);
        TargetStepStreamResults res = new TargetStepStreamResults();

        // The existing target run is reloaded with fetchByIdExclusive before its item count is
        // read and new line numbers are assigned.
        if (destinationRun != null) {
            destinationRun = runService.fetchByIdExclusive(destinationRun.getId());
            List<HitSubmissionDataItem> newItems = new ArrayList<>();

            Set<HitSubmissionDataItem> updatedItems = new HashSet<>();
            Object[] logParams = new Object[] {sourceRun.getUuid(), destinationRun.getUuid()};
            logger.trace("ChildRun data loaded: Last run uuid: {} , child run uuid: {}", logParams);

            /*
             * Retrieve existing dataItems related to the given list of calculatedQuestions in one query.
             */
            List<Long> idsToFindExistingItemsBy = new ArrayList<>(calculatedQuestions.size());
            // Collects the item ids to match against existing items in the target run. Records
            // without a question id are skipped. Split records are skipped unless the step
            // moderates, so outside moderation a split record never matches and always becomes a
            // new item.
            for (SubmissionResultDTO dto : calculatedQuestions) {
                if (dto.getQuestionId() == null) {
                    continue;
                }

                if (dto.isSplitted() && !isModeration) {
                    continue;
                }

                idsToFindExistingItemsBy.add(dto.getQuestionId());
            }

            // One query returns, per requested item id, the existing related item in the target
            // run together with the processing status of its HIT; that status drives the reviewing
            // check below.
            Map<Long, Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum>>
                    existingItems = dataItemService.findRelatedItems(destinationRun.getId(), idsToFindExistingItemsBy);

            Map<HitSubmissionDataItem, SubmissionResultDTO> itemsToUpdateOriginalId = Maps.newHashMap();

            int dataItemCount = dataItemService.getCountByRunId(destinationRun.getId(), ContentItemSourceEnum.MAIN)
                    .intValue();
            Set<HitSubmissionDataItem> savedReworkNotificationItems = new HashSet<>();

            for (SubmissionResultDTO dto : calculatedQuestions) {
                // A null question id becomes 0L, an id that was never requested in the batch
                // lookup above.
                Long itemId = dto.getQuestionId() != null ? dto.getQuestionId().longValue() : 0L;
                Pair<HitSubmissionDataItem, AwsHitProcessingStatusEnum> pair = existingItems.get(itemId);
                HitSubmissionDataItem existingItem = null;
                if (pair != null) {
                    existingItem = pair.getLeft();
                }

                // Fallback for a run that streams into itself: an unsplit merge record with no
                // related item found is merged into the item with its own id.
                if (existingItem == null && dto.isMergeRecord() && sourceRun.getId().equals(destinationRun.getId())
                        && !dto.isSplitted()) {
                    existingItem = hitService.getHitSubmissionDataItem(itemId);
                }

                // Merge records with a target update that item in place. In new-workflow campaigns
                // the item is instead forked into a rework copy when its hit is flagged for
                // rework. When its HIT is under review, the answers are pushed into the open
                // assignments. Otherwise a history snapshot is taken around the merge.
                // Old-workflow campaigns always merge directly.
                if (dto.isMergeRecord() && existingItem != null) {
                    String hitId = dto.getHitId();
                    if (destinationRun.getCampaign().getCompositeCampaignVersion() ==
                            CompositeCampaignVersion.NEW_WORKFLOW) {
                        // An item that is already a rework item is merged rather than copied
                        // again, so repeated rework passes do not keep multiplying items.
                        if (targetHitMapping.getHitsToRework().contains(hitId) && !existingItem.isRework()) {
                            List<AwsHitQuestion> questions = submissionQuestionMap.get(dto.getQuestionId());

                            // The rework copy keeps the existing item's rework-notification flag.
                            // The existing item itself still falls through to the updated set
                            // below.
                            HitSubmissionDataItem dataItem =
                                    createNewReworkDataItem(dto, existingItem.isReworkNotification(), questions);
                            dataItemCount++;
                            dataItem.setLineNo(dataItemCount);
                            itemsToUpdateOriginalId.put(dataItem, dto);

                            newItems.add(dataItem);
                        } else {
                            boolean reviewing = false;
                            if (pair != null) {
                                reviewing = (pair.getRight()
                                        == AwsHitProcessingStatusEnum.REVIEWING);
                            }

                            // The snapshot is taken before the merge and saved after it;
                            // saveDataItemSnapshot writes history only if the JSON changed.
                            if (!reviewing) {
                                HitSubmissionDataItemHistory snapshot = takeDataItemSnapshot(existingItem);
                                hitSubmissionDataItemService.mergeSubmissionDtoToExistingTask(dto, existingItem);

                                if (targetHitMapping.getReworkNotifications().contains(dto.getHitId())) {
                                    reworkNotificationItems.add(existingItem);
                                }
                                saveDataItemSnapshot(existingItem, snapshot);
                            } else {
                                // Reviewing HITs keep the data item as is; the new values go into
                                // their incomplete assignments, together with the extra answer
                                // keys from the context.
                                mergeDtoToSubmissionAnswersForReviewingSteps(dto, existingItem,
                                        answersToAddToReviewingHit);
                            }
                        }
                    } else {
                        hitSubmissionDataItemService.mergeSubmissionDtoToExistingTask(dto, existingItem);
                    }

                    // Updated items later drive the restart of their HITs in
                    // restartDataItemProcessing. The hit-id-based instructions from the rules are
                    // translated here into item ids, because the restart code finds HITs by item
                    // id.
                    updatedItems.add(existingItem);
                    if (targetHitMapping.getHitsToAssignSameWorker().contains(hitId)) {
                        targetHitMapping.getItemIdsToAssignSameWorker().add(existingItem.getId());
                    } else if (targetHitMapping.getHitsToAssignOtherWorker().contains(hitId)) {
                        targetHitMapping.getItemIdsToAssignOtherWorker().add(existingItem.getId());
                    }

                    WorkerActivityDTO workerActivityDto = targetHitMapping.getHitsToComplete().get(hitId);
                    if (workerActivityDto != null) {
                        targetHitMapping.getItemIdsToComplete().put(existingItem.getId(), workerActivityDto);
                    }
                } else {
                    // For a new record whose hit should go to the same worker, the worker id
                    // carried in the record data is copied under the original-worker key of the
                    // item data.
                    String relatedAssignmentWorkerId = dto.getData()
                            .get("_sys_assignment_worker_id");
                    if (targetHitMapping.getHitsToAssignSameWorker().contains(dto.getHitId()) &&
                            StringUtils.isNotBlank(relatedAssignmentWorkerId)) {
                        dto.getData()
                                .put("_sys_assign_to_original_worker_id",
                                        relatedAssignmentWorkerId);
                    }

                    List<AwsHitQuestion> questions = submissionQuestionMap.get(dto.getQuestionId());

                    // New items get consecutive line numbers. Only unsplit records have their
                    // original id resolved, so a split record's item is not linked back to its
                    // source item here.
                    HitSubmissionDataItem item = createDataItem(dto, questions);
                    dataItemCount++;
                    item.setLineNo(dataItemCount);
                    if (!dto.isSplitted()) {
                        itemsToUpdateOriginalId.put(item, dto);
                    }

                    // Rework and rework-notification flags are set from the hit the record came
                    // from.
                    if (targetHitMapping.getHitsToRework().contains(dto.getHitId())) {
                        item.setRework(true);
                    }
                    if (targetHitMapping.getReworkNotifications().contains(dto.getHitId())) {
                        item.setReworkNotification(true);
                    }

                    item.updateJsonFromValues();
                    newItems.add(item);

                    // The unsaved object is remembered here; after saving, its saved counterpart
                    // is what goes into reworkNotificationItems.
                    if (targetHitMapping.getReworkNotifications().contains(dto.getHitId())) {
                        savedReworkNotificationItems.add(item);
                    }
                }
            }

            // Original ids are resolved in one index lookup for all new items before suffix
            // cleanup and saving.
            updateOriginalItemIds(itemsToUpdateOriginalId);

            // Suffix cleanup runs on both new and merged items, so stored names and JSON use the
            // cleaned names either way.
            for (HitSubmissionDataItem i : newItems) {
                processDataItemSuffixes(i);
            }
            for (HitSubmissionDataItem hsdi : updatedItems) {
                processDataItemSuffixes(hsdi);
                res.addUpdatedItem(hsdi);
            }
            // Items are saved one at a time. The saved instances are added to the caller's
            // taskDataItems set, and that set is what createOrStreamRun builds the target HITs
            // from.
            for (HitSubmissionDataItem newItem : newItems) {
                boolean rework = savedReworkNotificationItems.contains(newItem);
                HitSubmissionDataItem savedItem = saveNewItem(newItem, destinationRun);
                res.addCreatedItem(savedItem);
                taskDataItems.add(savedItem);

                if (rework) {
                    reworkNotificationItems.add(savedItem);
                }
            }
        } else {
            // Without a target run nothing can be merged, so every record becomes a new item,
            // saved in one bulk call.
            List<HitSubmissionDataItem> items =
                    convertSubmissionResultDtoWithoutMerge(calculatedQuestions, taskDataItems, submissionQuestionMap);
            res.addCreatedItems(items);
        }

        return res;
    }

    /**
     * Creates hit submission data item for each SubmissionResultDTO when submission items are not changed
     * and should not be merged.
     */
    private List<HitSubmissionDataItem> convertSubmissionResultDtoWithoutMerge(
            List<SubmissionResultDTO> calculatedQuestions,
            Set<HitSubmissionDataItem> taskDataItems,
            Map<Long, List<AwsHitQuestion>> submissionQuestionMap) {
        List<HitSubmissionDataItem> items = new ArrayList<>();
        int lineNo = 0;
        Map<HitSubmissionDataItem, SubmissionResultDTO> itemsToKeepOriginalId = Maps.newHashMap();
        for (SubmissionResultDTO dto : calculatedQuestions) {
            lineNo++;
            List<AwsHitQuestion> questions = submissionQuestionMap.get(dto.getQuestionId());
            Map<String, String> itemData = prepareDataForDataItem(dto, questions);

            // The item named as the record's original question is loaded only to transfer its
            // tracker onto the new item.
            HitSubmissionDataItem originalItem = hitSubmissionDataItemService.getById(dto.getOriginalQuestion());
            // Create new item
            HitSubmissionDataItem item = new HitSubmissionDataItem(itemData, lineNo);
            trackingProcessor.transferTracker(originalItem, item);
            processDataItemSuffixes(item);
            if (!dto.isSplitted()) {
                itemsToKeepOriginalId.put(item, dto);
            }
            items.add(item);
        }

        // Remember original item (if exists), i.e. which was modified by workers
        updateOriginalItemIds(itemsToKeepOriginalId);
        // Items are created in bulk after their original ids are resolved. The self-reference loop
        // below reads getId(), so it depends on create having assigned ids.
        hitTemplateContentService.create(items);
        for (HitSubmissionDataItem item : items) {
            if (item.getOriginalItemId() == null) {
                // Set original item id for the new items which are not modified
                item.setOriginalItemId(item.getId());
            }
        }

        taskDataItems.addAll(items);
        logger.info("Created {} HIT data items", items.size());
        return items;
    }

    private HitSubmissionDataItem saveNewItem(HitSubmissionDataItem newItem, Run run) {
        // The run id is set before saving, and the returned instance, not the argument, carries
        // the id used for the self-reference and by callers.
        newItem.setRunId(run.getId());
        HitSubmissionDataItem savedItem = dataItemService.save(newItem);
        if (savedItem.getOriginalItemId() == null) {
            // New item which is copied from original, if not modified
            savedItem.setOriginalItemId(savedItem.getId());
        }
        return savedItem;
    }

    private HitSubmissionDataItem createDataItem(SubmissionResultDTO dto, List<AwsHitQuestion> questions) {
        Map<String, String> itemData = prepareDataForDataItem(dto, questions);

        // The tracker of the item the record was derived from moves to the new item, as in the
        // bulk path.
        HitSubmissionDataItem originalItem = hitSubmissionDataItemService.getById(dto.getOriginalQuestion());
        // Create new item
        HitSubmissionDataItem newItem = new HitSubmissionDataItem(itemData);
        trackingProcessor.transferTracker(originalItem, newItem);

        return newItem;
    }

    private void updateOriginalItemIds(Map<HitSubmissionDataItem, SubmissionResultDTO> itemsToUpdate) {
        // Only non-null original question ids are sent to the index. Records without one keep a
        // null original id; the save paths then point such items at themselves.
        Set<Long> parentItemIds = Sets.newHashSetWithExpectedSize(itemsToUpdate.size());
        for (SubmissionResultDTO submission : itemsToUpdate.values()) {
            if (submission.getOriginalQuestion() != null) {
                parentItemIds.add(submission.getOriginalQuestion());
            }
        }

        Map<Long, Long> itemOriginalIdIndex = dataItemService.getItemOriginalIdIndex(parentItemIds);

        for (Map.Entry<HitSubmissionDataItem, SubmissionResultDTO> entry : itemsToUpdate.entrySet()) {
            HitSubmissionDataItem item = entry.getKey();
            SubmissionResultDTO dto = entry.getValue();
            item.setOriginalItemId(getOriginalItemId(dto, itemOriginalIdIndex));
        }
    }

    private Map<Long, List<AwsHitQuestion>> getSubmissionResultQuestionMap(
            List<SubmissionResultDTO> calculatedQuestions) {
        // Duplicate question ids collapse in the set, and an empty record list skips the query and
        // returns an empty map.
        Set<Long> questionIds =
                calculatedQuestions.stream().map(SubmissionResultDTO::getQuestionId).collect(Collectors.toSet());
        Map<Long, List<AwsHitQuestion>> result = new HashMap<>();
        if (!questionIds.isEmpty()) {
            List<AwsHitQuestion> questions = hitQuestionService.findByItemIds(questionIds);
            for (AwsHitQuestion question : questions) {
                Long questionId = question.getItemId();
                // The same item can appear in questions of several HITs, so each item id maps to a
                // list. prepareDataForDataItem later reads only its first entry.
                List<AwsHitQuestion> list = result.get(questionId);
                if (list == null) {
                    // The question may have multiple HITs, so process it accordingly
                    list = new ArrayList<>(1);
                    result.put(questionId, list);
                }
                list.add(question);
            }
        }
        return result;
    }

    private void processDataItemSuffixes(HitSubmissionDataItem dataItem) {
        // Order matters: duplicates are removed first, then check suffixes are stripped from the
        // names, and the JSON is rebuilt last so it matches the renamed values.
        AnswerUtils.removeNonCheckDuplicates(dataItem);
        for (HitSubmissionDataItemValue value : dataItem.getValues()) {
            value.setName(AnswerUtils.removeCheckSuffixes(value.getName()));
        }
        dataItem.updateJsonFromValues();
    }

    private Map<String, String> prepareDataForDataItem(SubmissionResultDTO dto,
            List<AwsHitQuestion> questions) {
        // Works on a copy, so adding confidence entries never changes the record's own data map.
        Map<String, String> preparedData = new LinkedHashMap<>(dto.getData());
        // Confidence entries are added only when the item has a question and the application
        // property is on; the preference then decides how confidence is calculated.
        if (CollectionUtils.isNotEmpty(questions)
                && applicationProperties.isConfidenceInputGenerationEnabled()) {
            boolean confidenceCalculationEnable = preferenceService.isConfidenceCalculationEnable();

            // Only the first question is read. Per question item, at most the smaller of
            // maxTotalAnswers and the answer-item count is used: with a maximum of 3 and 2 answer
            // items, indexes 0 and 1 are processed.
            AwsHitQuestion question = questions.iterator().next();
            for (AwsHitQuestionItem item : question.getQuestionItems()) {
                for (int i = 0; i < item.getMaxTotalAnswers() && i < item.getAnswerItems().size(); i++) {
                    AnswerUtils.addConfidenceValues(preparedData,
                            item,
                            item.getAnswerItem(i),
                            confidenceCalculationEnable);
                }
            }
        }
        return preparedData;
    }

    private void overrideAnswers(SubmissionResultDTO dto, Set<String> overrideAnswers) {
        // Adds each override key missing from the record with an empty value; keys already present
        // keep their values. For example, data {a: 1} with overrides {a, b} becomes {a: 1, b: ""}.
        Map<String, String> data = dto.getData();
        for (String answer : overrideAnswers) {
            if (!data.containsKey(answer)) {
                data.put(answer, "");
            }
        }
    }

    private HitSubmissionDataItem createNewReworkDataItem(SubmissionResultDTO dto, boolean reworkNotification,
            List<AwsHitQuestion> questions) {
        // Built like any new item, so it gets the same tracker transfer and confidence data, and
        // then is marked as rework.
        HitSubmissionDataItem dataItem = createDataItem(dto, questions);
        dataItem.setRework(true);
        dataItem.setReworkNotification(reworkNotification);
        dataItem.updateJsonFromValues();
        return dataItem;
    }

    private HitSubmissionDataItemHistory takeDataItemSnapshot(HitSubmissionDataItem item) {
        // Captures the item's JSON values before the merge, keyed by the item id.
        return new HitSubmissionDataItemHistory(item.getId(), item.getJsonDataItemValues());
    }

    private void saveDataItemSnapshot(HitSubmissionDataItem existingItem, HitSubmissionDataItemHistory dataItemHistory) {
        // A history row is written only when the merged JSON differs from the captured JSON, so
        // merges that change nothing leave no history.
        if (!existingItem.getJsonDataItemValues().equals(dataItemHistory.getData())) {
            hitService.saveHitSubmissionDataItemHistory(dataItemHistory);
        }
    }

    private void mergeDtoToSubmissionAnswersForReviewingSteps(SubmissionResultDTO dto, HitSubmissionDataItem item,
            Collection<String> answersToAddToReviewingHit) {
        // iterator().next() throws NoSuchElementException if the item has no question, so this
        // path requires the reviewed item to be part of some HIT question.
        List<AwsHitQuestion> questions = hitQuestionService.findByItemId(item.getId());
        AwsHitQuestion question = questions.iterator().next();
        Map<String, String> data = dto.getData();

        AwsHit hit = question.getHit();
        // The field list is read once, before the loop, so a key added as a new answer for one
        // assignment is still treated as new for the next incomplete assignment, and each of them
        // gets its own answer.
        List<String> questionFields = question.getAllFieldNames();
        boolean hitModified = false;

        for (AwsHitAssignment assignment : hit.getAwsHitAssignments()) {
            // Completed assignments are left untouched; only assignments still in progress receive
            // the new values.
            if (!assignment.isCompleted()) {
                Set<String> answerKeys = new HashSet<>(data.keySet());
                answerKeys.addAll(answersToAddToReviewingHit);
                for (String key : answerKeys) {
                    // Form input names are the item id joined to the key with an underscore. For
                    // example, item 15 and key "label" give "15_label". Keys missing from the
                    // record are written as empty strings.
                    String fieldName = question.getItemId() + "_" + key;
                    String inputValue = data.containsKey(key) ? data.get(key) : "";

                    if (!questionFields.contains(key)) {
                        createNewAnswer(question, assignment, key, fieldName, inputValue);
                        hitModified = true;
                    } else {
                        // Only the first answer with this input name and a different value is
                        // changed; an answer already holding the value leaves the HIT unmodified.
                        for (AwsHitAssignmentAnswer answer : assignment.getAwsHitAssignmentAnswers()) {
                            if (answer.getFormInputName().equals(fieldName)
                                    && !inputValue.equals(answer.getFormInputValue())) {
                                answer.setFormInputValue(inputValue);
                                hitModified = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The HIT is saved only when an answer was added or changed, so unchanged reviews cost no
        // write.
        if (hitModified) {
            hitService.save(hit);
        }
    }

    private void createNewAnswer(AwsHitQuestion question, AwsHitAssignment assignment,
            String key, String fieldName, String inputValue) {
        // New answers are created already APPROVED and non-gold, and are linked in both directions
        // so that saving the HIT persists them with the assignment.
        AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();
        answer.setAwsHitAssignment(assignment);
        answer.setFormInputName(fieldName);
        answer.setFormInputValue(inputValue);
        answer.setDataItemId(question.getItemId());
        answer.setAnswerCode(key);
        answer.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
        answer.setGold(Boolean.FALSE);
        assignment.getAwsHitAssignmentAnswers().add(answer);
    }

    private Long getOriginalItemId(SubmissionResultDTO dto,
            Map<Long, Long> originalItemIdIndex) {
        if (dto.getOriginalQuestion() == null) {
            return null;
        }
        Long originalItemId = dto.getOriginalQuestion();
        // Follows the original item one level through the index. For example, if record 42's item
        // has original 7, the new item gets 7; if 42 has no entry, the new item gets 42 itself.
        Long indexedOriginalId = originalItemIdIndex.get(originalItemId);
        if (indexedOriginalId != null) {
            originalItemId = indexedOriginalId;
        }
        return originalItemId;
    }

    /**
     * Create parent - child connections
     * @param run lastSubmission
     * @param nextRun newly creates run
     * @param prevRuns prev runs
     */
    private void fillParentChildLinks(Run run, Run nextRun, Set<Run> prevRuns) {

        // Descendants of the target run are skipped as parents. Linking one of them would make the
        // target an ancestor of its own descendant.
        Set<String> descendantRunUuids = runService.getDescendantRunUuids(nextRun);

        for (Run prevRun : prevRuns) {
            // Run can have decoration to itself (in case QSC)
            // can have many descent run
            if (!nextRun.getUuid().equals(prevRun.getUuid()) && !descendantRunUuids.contains(prevRun.getUuid())) {
                prevRun.addChildrenRunUUID(nextRun.getUuid());
                nextRun.addParentRunUUID(prevRun.getUuid());
            }
            // The root UUID is set inside the loop, so it is copied only when at least one parent
            // run is given; postProcessRule always supplies one.
            nextRun.setRootRunUUID(run.getRootRunUUID());
        }
    }

    private int getBlockSize(Run run, CampaignMap next) {
        // A null block size means 1. Zero takes the question's block size for a human task that
        // has a question, and 1 otherwise. For example, 0 on a human step whose question uses 5
        // gives 5.
        int result = next.getBlockSize() != null ? next.getBlockSize() : 1;
        if (result == 0) {
            if (!run.isMachineTask() && run.getQuestion() != null) {
                result = run.getQuestion().getBlockSize();
            } else {
                result = 1;
            }
        }
        return result;
    }

    private QuestionMixStrategy getQuestionMixStrategy(Run run, CampaignMap next) {

        int blockSize = getBlockSize(run, next);
        // Gold settings come from the additional data configured for the target step index.
        // Without it the cloned mix keeps the source run's gold settings, and only the block size
        // changes.
        AdditionalDataDescr add = run.getDescription().getAddData(next.getStepIndex());

        QuestionMixStrategy mix = run.getMixStrategy().clone();
        mix.setBlockSize(blockSize);
        // No or zero gold percentage means a fixed count of gold items taken from the additional
        // data block size, with no ratio. A positive percentage, for example 10, switches to ratio
        // mode at 10% with a fixed gold count of 0.
        if (add != null && (add.getGoldPercentage() == null || add.getGoldPercentage() == 0)) {
            mix.setRepeated(add.isRepeated());
            mix.setGoldItemSize(add.getBlockSize());
            mix.setGoldPercentage(0);
            mix.setGoldRatio(false);
        } else if (add != null) {
            mix.setGoldRatio(true);
            mix.setGoldPercentage(add.getGoldPercentage());
            mix.setRepeated(add.isRepeated());
            mix.setGoldItemSize(0);
        }
        return mix;
    }

    /**
     * Creates Run by details in params and streams data to stream endpoint
     * @param destinationRun Target HitSubmissionDataItem source run
     * @param activity current activity next step which is accessible by get 'getActivity' method.
     * @param next is child ActivityRule
     * @param parentRuns all parents source runs
     * @param allStreamingHits all hits of current workflow pass through this step
     * @param ctx Drools class, which consist context data
     */
    private TargetStepStreamResults createOrStreamRun(Run destinationRun, CompositeStep activity, CampaignMap next,
            Set<Run> parentRuns, Set<StreamableAwsHitDto> allStreamingHits, CompositeRuleContext ctx) {
        // Accepted ids come from the rule as other numeric types and are converted to Long. If
        // fewer items are found than ids requested, the step aborts with the full id list in the
        // message.
        Collection<Long> convertedAcceptedIds = Collections2.transform(activity.getAcceptedQuestionIDs(), Numbers.TO_LONG);
        List<HitSubmissionDataItem> tmp = dataItemService.getByIds(convertedAcceptedIds);

        if (tmp.size() < convertedAcceptedIds.size()) {
            throw new RuntimeException("Empty hitSubmissionDataItem for some id from  " + StringUtils.join(
                    convertedAcceptedIds, ','));
        }

        boolean startSnapshot = false;
        Set<HitSubmissionDataItem> mainItems = Sets.newHashSet(tmp);
        Set<Long> replacedTaskData = new HashSet<>();
        Set<HitSubmissionDataItem> reworkNotificationItems = new HashSet<>();

        CompositeProcessingHitMapping targetHitMapping = createCompositeProcessingHitMapping(ctx);
        TargetStepStreamResults streamedRecordResult = new TargetStepStreamResults();
        Run sourceRun = ctx.getSourceRun();
        // Create childRun for snapshots at first time
        if (mainItems.isEmpty()) {
            startSnapshot = true;
            List<SubmissionResultDTO> calculatedQuestions = activity.getCalculatedQuestions();
            StringBuilder logBuilder = new StringBuilder("Regenerate QUESTION :");
            for (SubmissionResultDTO dto : calculatedQuestions) {
                // Override answers are filled into every calculated record. Original question ids
                // are collected so that later the source hits that carried those originals count
                // as streamed.
                overrideAnswers(dto, ctx.getOverrideAnswers());
                if (dto.getOriginalQuestion() != null) {
                    if (logger.isDebugEnabled()) {
                        logBuilder.append(dto.getOriginalQuestion()).append(' ');
                    }
                    replacedTaskData.add(dto.getOriginalQuestion());
                }
            }
            logger.debug(logBuilder.toString());

            // With the split-data flag, every record is marked split. This keeps them from
            // matching existing items outside moderation and from inheriting original ids.
            boolean splitDataRule = RuleContextFlagUtils.isSplitData(ctx.getRule());
            if (splitDataRule) {
                calculatedQuestions.forEach(submissionResultDTO -> submissionResultDTO.setSplitted(true));
            }

            streamedRecordResult = convertSubmissionResultDTO(
                    sourceRun,
                    destinationRun,
                    calculatedQuestions, mainItems,
                    targetHitMapping,
                    RuleContextFlagUtils.isModeration(ctx.getRule()),
                    ctx.getAnswersToAddForReviewingHit(), reworkNotificationItems);
        }
        // The mix strategy is derived from the source run and the target step's configuration, and
        // serves both run creation and HIT building.
        QuestionMixStrategy mix = getQuestionMixStrategy(sourceRun, next);
        Campaign campaign = activity.getActivity().getCampaign();
        boolean isChildRunNull = destinationRun == null;
        if (isChildRunNull) {
            logger.debug(" Create new RUN {}, {}", activity.getActivity().getStepIndex(),
                    campaign.getTitle());
            // The new run starts from a copy of the source run's description. It is flagged as
            // snapshot root when created on the conversion path, and its snapshot type is cleared.
            RunDescription runDescription = sourceRun.getDescription().clone();
            if (startSnapshot) {
                runDescription.setSnapshotRoot(Boolean.TRUE); // first run is root
            }

            if (campaign.isHuman()) {
                runDescription.setWorkforce(campaign.getQuestion().getWorkforce());
            }
            runDescription.setSnapshotType(null);
            Type type = new TypeToken<Map<String, RunEstimatesModel>>() {
            }.getType();
            Map<String, RunEstimatesModel> runEstimates = GsonUtils.GSON
                    .fromJson(runDescription.getJsonRunEstimates(), type);
            // Swaps the keys of the estimates. The entry under the empty key moves to the source
            // campaign UUID, and the entry under the target campaign UUID moves to the empty key.
            // For example, {"": E1, B: E2} with source campaign A and target B becomes {A: E1, "":
            // E2}.
            if (runEstimates != null) {
                RunEstimatesModel estimates = runEstimates.remove("");
                if (estimates != null) {
                    runEstimates.put(sourceRun.getCampaignMap().getCampaign().getUuid(), estimates);
                }

                estimates = runEstimates.remove(campaign.getUuid());
                if (estimates != null) {
                    runEstimates.put("", estimates);
                }
                runDescription.setJsonRunEstimates(GsonUtils.GSON.toJson(runEstimates));
            }

            // The source run's bonus strategy is inherited unless the step description for the
            // target campaign names a non-blank bonus rule, in which case a new strategy is built
            // from that rule and template.
            BonusStrategy bonusStrategy = sourceRun.getBonusStrategy();
            if (runDescription.getStepDescriptionMap() != null) {
                StepDescription step = runDescription.getStepDescriptionMap()
                        .get(next.getCampaign().getUuid());
                if (step != null && StringUtils.isNotBlank(step.getBonusRule())) {
                    bonusStrategy = bonusService.createBonusStrategy(step.getBonusRule(), step.getBonusTemplate());
                }
            }
            Date dueDate = sourceRun.getDueDate();

            destinationRun = hitService.createRun(sourceRun, next, runDescription, mix, bonusStrategy, dueDate);
            ScheduledUploadRequirement scheduledUploadRequirement = sourceRun.getScheduledUploadRequirement();
            // Only a non-null scheduled upload requirement overwrites whatever createRun set.
            if (scheduledUploadRequirement != null) {
                destinationRun.setScheduledUploadRequirement(scheduledUploadRequirement);
            }

            // Machine target runs need no record processing, and a run created as READY_TO_PROCESS
            // moves straight to MACHINE_PROCESSING; other statuses are kept.
            if (destinationRun.isMachineTask()) {
                destinationRun.setRecordProcessingStatus(RunRecordProcessingStatus.NOT_REQUIRED);
                if (destinationRun.getStatus() == RunStatusEnum.READY_TO_PROCESS) {
                    destinationRun.setStatus(RunStatusEnum.MACHINE_PROCESSING);
                }
            }
            logger.info("Create new child step run {}", destinationRun.getUuid());
            // Attach gold file
            try {
                storageService.attachedGoldFile(sourceRun, destinationRun, next);
            } catch (Exception e) {
                logger.debug("Gold bucket file is empty ");
            }

            // fill parent child links
            fillParentChildLinks(sourceRun, destinationRun, parentRuns);
            destinationRun.setSource(sourceRun.getSource());
            // The source run's stream is copied to the new run in OPEN state. The force-complete
            // settings below are copied as well, so the new step finishes under the same
            // conditions.
            streamService.copyStream(sourceRun.getUuid(), destinationRun.getUuid(),
                    StreamDescription.StreamStatus.OPEN);

            // copy force complete fields from source run
            destinationRun.setForceComplete(sourceRun.getForceComplete());
            destinationRun.setForceCompletePercent(sourceRun.getForceCompletePercent());
            destinationRun.setForceCompleteIdleTime(sourceRun.getForceCompleteIdleTime());
        } else {
            // An existing target run is reloaded. Links are filled again because further parents
            // can reach it later, for example other branches of a join. A COMPLETED run is
            // reopened.
            destinationRun = runService.fetchByIdExclusive(destinationRun.getId());
            logger.debug(" Append RUN {}, {}", activity.getActivity().getStepIndex(),
                    campaign.getTitle());
            // Child childRun already exist, but If it was completed, i should extend it's run time
            // If some parents will be completed before childs, they should compose full parents lists
            fillParentChildLinks(sourceRun, destinationRun, parentRuns);
            resetChildStatusIfCompleted(destinationRun);
        }
        streamedRecordResult.setTargetStep(destinationRun);
        // Gold items are loaded only for human target runs; machine runs get an empty list.
        List<HitSubmissionDataItem> goldItems = getSortedByUsageGoldItems(destinationRun, next);

        List<List<HitSubmissionDataItem>> hitsItems =
                createNewTaskData(mainItems, goldItems, mix, destinationRun);
        // The data items, including those created above, are turned into HITs of the target run
        // according to the mix.
        List<AwsHit> createdHits = hitService.createHitsForRun(hitsItems, destinationRun);

        // The join check reads the rule of the source step, not the target. When it is a join
        // rule, the new HITs wait for the join instead of being offered at once.
        boolean joinStep = RuleContextFlagUtils.isJoinRule(sourceRun.getCampaignMap().getBusinessRule());
        if (joinStep) {
            for (AwsHit hit : createdHits) {
                hit.setProcessingStatus(AwsHitProcessingStatusEnum.WAITING_FOR_JOIN);
            }
        }
        logger.debug("Task data item total={}", mainItems.size());
        logger.debug("Replaced task data ids total={}", replacedTaskData.size());
        // Ids of every item streamed to the target, including items just saved on the conversion
        // path.
        Set<Long> itemIds = mainItems.stream().map(HitSubmissionDataItem::getId).collect(Collectors.toSet());

        Set<Long> allStreamingHitIds = Sets.newHashSetWithExpectedSize(allStreamingHits.size());
        for (StreamableAwsHitDto hit : allStreamingHits) {
            allStreamingHitIds.add(hit.getId());
        }

        Map<Long, Boolean> hitsReadyToStreamAssignmentMap =
                assignmentService.getHitsIdsHavingReadyToStreamAssignments(allStreamingHitIds);
        Set<Long> hitsToUpdateAssignments = new HashSet<>();

        Map<Integer, List<Long>> markedRecords = Maps.newHashMapWithExpectedSize(allStreamingHits.size());
        boolean newWorkflow =
                CompositeCampaignVersion.NEW_WORKFLOW == sourceRun.getCampaign().getCompositeCampaignVersion();

        StringBuilder logBuilder = new StringBuilder();
        for (StreamableAwsHitDto hit : allStreamingHits) {
            Set<Long> questions = new HashSet<>(hit.getDataItemIds());
            // A hit counts as streamed when any of its data items was accepted, or was the
            // original of a calculated record. removeAll returns true when it removed something.
            // Hits matching neither are skipped unless the source run is a machine run, where
            // every hit counts. The debug log shows the item ids left after removal.
            if (!questions.removeAll(itemIds)) {
                if (!questions.removeAll(replacedTaskData)) {
                    if (!sourceRun.isMachine()) {
                        continue;
                    }
                }
            }

            Long hitId = hit.getId();
            // New-workflow hits become 1 when they have a ready-to-stream assignment and 0
            // otherwise. Unboxing the map value requires every streaming hit id to be present.
            // Old-workflow hits simply lose one, for example 3 becomes 2.
            int advancedCount = calculateNewAdvancedCount(hitsReadyToStreamAssignmentMap, hit, newWorkflow);

            addHitToMarkedMap(markedRecords, hitId, advancedCount);

            if (logger.isDebugEnabled()) {
                logBuilder.append("\n--> ").append(hitId).append(" : ").append(questions);
            }

            hitsToUpdateAssignments.add(hitId);
        }
        logger.debug(logBuilder.toString());

        // Hits are grouped by their new count, so there is one update per distinct value. For
        // example, hits A and C at 1 and B at 0 need two calls.
        for (Map.Entry<Integer, List<Long>> entry : markedRecords.entrySet()) {
            hitService.markAdvancedToNextStepHits(entry.getValue(), entry.getKey());
        }

        // Ready-to-stream assignments are completed only for the hits that counted as streamed.
        assignmentService.updateReadyToStreamAssignmentsToCompleted(hitsToUpdateAssignments);

        // Runs already in a completed status are not restarted; merged items there do not reopen
        // their HITs.
        if (!RunStatusEnum.COMPLETED_STATUSES.contains(destinationRun.getStatus())) {
            restartDataItemProcessing(destinationRun, streamedRecordResult, targetHitMapping, joinStep);
        }

        // Notifications cover both the merged rework items and the HITs just created with the
        // rework-notification flag.
        sendReworkNotifications(reworkNotificationItems, createdHits);

        // Task notifications are created only for a step run created in this call, not for an
        // extended one.
        if (isChildRunNull) {
            saveCompositeCampaignStepWorkersNotification(destinationRun);
        }
        streamService.reOpenStream(destinationRun.getUuid());
        runService.updateRunCompletedHitCount(destinationRun.getId());
        return streamedRecordResult;
    }

    /**
     * Retrieves and fills hits mapping that were marked to perform corresponding action during advancing and
     * corresponding workflow rule.
     *
     * @param ctx current rule context
     * @return filled hit mapping
     */
    private CompositeProcessingHitMapping createCompositeProcessingHitMapping(CompositeRuleContext ctx) {
        // Copies the hit-keyed instructions from the context. The item-keyed sets on the mapping
        // start empty and are filled during conversion, as merged items are found.
        CompositeProcessingHitMapping targetHitMapping = new CompositeProcessingHitMapping();
        targetHitMapping.setHitsToAssignSameWorker(ctx.getHitsToAssignSameWorker());
        targetHitMapping.setHitsToAssignOtherWorker(ctx.getHitsToAssignOtherWorker());
        targetHitMapping.setHitsToComplete(ctx.getHitsToComplete());
        targetHitMapping.setHitsToRework(ctx.getHitsToRework());
        targetHitMapping.setReworkNotifications(ctx.getReworkNotifications());
        return targetHitMapping;
    }

    private void resetChildStatusIfCompleted(Run childRun) {
        // Only COMPLETED is reopened: human tasks go back to PROCESSING, machine tasks to
        // MACHINE_PROCESSING. Other statuses are kept.
        if (RunStatusEnum.COMPLETED == childRun.getStatus()) {
            if (childRun.isHumanTask()) {
                childRun.setStatus(RunStatusEnum.PROCESSING);
            } else {
                childRun.setStatus(RunStatusEnum.MACHINE_PROCESSING);
            }
        }
    }

    private int calculateNewAdvancedCount(Map<Long, Boolean> hitsReadyToStreamAssignmentMap, StreamableAwsHitDto hit,
            boolean newWorkflow) {
        int advancedCount;
        if (newWorkflow) {
            boolean hasReadyToStreamAssignment = hitsReadyToStreamAssignmentMap.get(hit.getId());
            advancedCount = hasReadyToStreamAssignment ? 1 : 0;
        } else {
            advancedCount = hit.getAdvancedNextStepCount() - 1;
        }
        return advancedCount;
    }

    private void addHitToMarkedMap(Map<Integer, List<Long>> markedRecords, Long hitId, int advancedCount) {
        // Buckets a hit id under its new advanced count, creating the bucket on first use.
        List<Long> hitIdsByNewCount = markedRecords.get(advancedCount);
        if (hitIdsByNewCount == null) {
            hitIdsByNewCount = new ArrayList<>();
            markedRecords.put(advancedCount, hitIdsByNewCount);
        }
        hitIdsByNewCount.add(hitId);
    }

    private List<HitSubmissionDataItem> getSortedByUsageGoldItems(Run childRun, CampaignMap next) {
        // A null run or a machine run yields an empty, mutable list.
        if (childRun != null && childRun.isHumanTask()) {
            return getGoldQuestionFromFile(childRun, next);
        }
        return new ArrayList<>();
    }

    private List<List<HitSubmissionDataItem>> createNewTaskData(Set<HitSubmissionDataItem> items,
            List<HitSubmissionDataItem> goldTaskDataItems,
            QuestionMixStrategy mix,
            Run run) {
        // The nested lists are handed unchanged to createHitsForRun, which creates the target
        // run's HITs from them.
        return hitTemplateContentService.createBasedOnExistQuestions(items, goldTaskDataItems, mix, run);
    }

    /**
     * Restart HITs, mark them as READY_TO_SUBMIT, update completed count.
     *
     * @param run run for which HITs should be restarted
     * @param streamedRecordResult in case if no HIT restarted this param should not be NULL
     * @param targetHitMapping Mapping of hits reworks, assignments re-assignments or completion.
     * @param joinStep TRUE if current step is in join
     */
    private void restartDataItemProcessing(Run run, TargetStepStreamResults streamedRecordResult,
            CompositeProcessingHitMapping targetHitMapping, boolean joinStep) {
        // Only merged items restart work; a step that received only new items leaves its existing
        // HITs alone. Runs that are neither human nor machine tasks are not touched.
        if (!streamedRecordResult.getUpdatedItems().isEmpty()) {
            Set<Long> updatedDataItemIds = streamedRecordResult.getUpdatedItemsIds();
            logger.debug("{} dataitems to extend: {}", run.getUuid(), updatedDataItemIds);

            if (run.isHumanTask()) {
                restartOrCompleteHumanTasks(run, updatedDataItemIds, targetHitMapping, joinStep);
            } else if (run.isMachineTask()) {
                restartMachineTasks(run, streamedRecordResult, joinStep);
            }

            logger.debug("#{} dataitems extended: {}", run.getUuid(), updatedDataItemIds);
        } else {
            logger.debug("Run #{} has no dataitems to extend", run.getUuid());
        }
    }

    /**
     * Restart HITs, mark them as READY_TO_SUBMIT, update completed count.
     *
     * @param run run for which HITs should be restarted
     * @param updatedDataItemIds Ids of SubmissionDataItems to restart
     * @param targetHitMapping Mapping of hits reworks, assignments re-assignments or completion.
     * @param joinStep TRUE if current step is in join
     */
    private void restartOrCompleteHumanTasks(Run run, Set<Long> updatedDataItemIds,
            CompositeProcessingHitMapping targetHitMapping,
            boolean joinStep) {
        // Each lookup maps a HIT to one of its item ids. Completion takes precedence over
        // same-worker assignment, which takes precedence over other-worker assignment.
        Map<AwsHit, Long> hits = dataItemRepository.getHitItemIdMap(updatedDataItemIds);
        Map<AwsHit, Long> hitsAssignToSameWorker =
                dataItemRepository.getHitItemIdMap(targetHitMapping.getItemIdsToAssignSameWorker());
        Map<AwsHit, Long> hitsAssignToOtherWorker =
                dataItemRepository.getHitItemIdMap(targetHitMapping.getItemIdsToAssignOtherWorker());
        Map<AwsHit, Long> hitsToComplete =
                dataItemRepository.getHitItemIdMap(targetHitMapping.getItemIdsToComplete().keySet());

        // The DONE count is read before any HIT status changes in the loop below.
        int doneHits = hitService.getCountByStatus(run.getId(), AwsHitProcessingStatusEnum.DONE);
        int extendedHitCount = 0;

        for (Map.Entry<AwsHit, Long> entry : hits.entrySet()) {
            AwsHit hit = entry.getKey();
            // Autocompleted HITs skip the restart fields below, so their advance state is not
            // reset.
            if (hitsToComplete.containsKey(hit)) {
                Long itemId = entry.getValue();
                WorkerActivityDTO activityDto = targetHitMapping.getItemIdsToComplete().get(itemId);
                autocompleteTargetHit(hit, itemId, activityDto);
                continue;
            } else if (hitsAssignToSameWorker.containsKey(hit)) {
                setAssignToSameWorker(hit);
            } else if (hitsAssignToOtherWorker.containsKey(hit)) {
                assignToOtherWorker(hit);
            }
            // Reviewing HITs lose their advanced step and get the run's block size as their
            // advanced count, so they return to review on the next validation pass.
            if (hit.getProcessingStatus() == AwsHitProcessingStatusEnum.REVIEWING) {
                // Reviewing HITs should return to reviewing steps next pass of
                // validation work
                hit.setAdvancedNextStep(null);
                hit.setAdvancedNextStepCount(run.getBlockSize());
                hitApplicationService.reviewingHIT(hit.getId());
            } else {
                // Finished HITs are reopened. A submitted but unfinished HIT only produces an
                // error log with a stack trace and is not thrown, and in both cases the advance
                // fields and attempt count are reset.
                if (hit.isFinished()) {
                    restartFinishedManualHit(hit, joinStep);
                } else if (hit.isSubmitted()) {
                    RuntimeException exc =
                            new RuntimeException("Data merge into not completed AwsHit " + hit.getId());
                    logger.error("Data merge into not completed AwsHit #{}", hit.getUuid(), exc);
                }

                hit.setAdvancedNextStep(null);
                hit.setAdvancedNextStepCount(run.getBlockSize());
                hit.setProcessesAttemptCount(0);
            }
        }
        // extendedHitCount stays at zero in this method, so the stored value equals the DONE count
        // read before the loop.
        int completedSubmissions = doneHits - extendedHitCount;
        if (completedSubmissions < 0) {
            Object[] logParams = new Object[] {
                    completedSubmissions,
                    run.getUuid(),
                    run.getCompetedSubmissions(),
                    extendedHitCount};
            logger.error("Completed submissions result into negative number '{}' for run {} "
                    + "(completed={}, extended={})", logParams);
        }
        run.setCompetedSubmissions(completedSubmissions);
    }

    /**
     * Changed status of the finished manually HIT to reenable it for a new task iteration.
     *
     * @param hit completed manual HIT
     * @param joinStep TRUE if current step is in join
     */
    private void restartFinishedManualHit(AwsHit hit, boolean joinStep) {
        // Inside a join, a reopened HIT waits for the join instead of becoming submittable at
        // once. It is saved right away either way.
        if (joinStep) {
            // HIT should be marked as WAITING_FOR_JOIN on moving to the next
            // split-join rule
            logger.debug("Changed existing AwsHit {} status to {}",
                    hit.getId(), AwsHitProcessingStatusEnum.WAITING_FOR_JOIN);
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.WAITING_FOR_JOIN);
        } else {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.READY_TO_SUBMIT);
        }
        hitService.saveOrUpdate(hit);
    }

    /**
     * Finalize HIT with ACCEPT status and specify as completed from specified assignment.
     * Autocomplete is performed without worker's interaction.
     *
     * @param hit target HIT
     * @param itemId id of the dataitem associated with the HIT
     * @param activityDto WorkerActivityDTO that contains assignment info to use for autocomplete
     */
    private void autocompleteTargetHit(AwsHit hit, Long itemId, WorkerActivityDTO activityDto) {
        // The assignment comes from the worker activity DTO the rules supplied and is approved
        // without any worker interaction.
        AwsHitAssignment awsHitAssignment = WorkerActivityUtils.buildAssignmentFromDto(activityDto);
        awsHitAssignment.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);

        HitSubmissionDataItem item = hitService.getHitSubmissionDataItem(itemId);
        // Each value of the item becomes an approved, non-gold answer named itemId_valueName, so
        // the result matches answers that a worker would have submitted.
        for (HitSubmissionDataItemValue value : item.getValues()) {
            AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();

            answer.setFormInputName(itemId + "_" + value.getName());
            answer.setDataItemId(itemId);
            answer.setAnswerCode(value.getName());
            answer.setFormInputValue(value.getValue());
            answer.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
            answer.setGold(false);
            answer.setAwsHitAssignment(awsHitAssignment);

            awsHitAssignment.getAwsHitAssignmentAnswers().add(answer);
        }

        awsHitAssignment.setAwsHit(hit);
        hit.getAwsHitAssignments().add(awsHitAssignment);

        // Endpoint task links for the HIT are updated before the HIT is force-expired.
        endpointTaskService.getEndpointTasksForHitsAndUpdateLink(hit.getRun().getId(), Collections.singletonList(hit));
        hitApplicationService.forceExpireHit(hit);
    }

    private AwsHitAssignment getLastHitAssignment(AwsHit hit) {
        AwsHitAssignment lastHitAssignment = null;

        for (AwsHitAssignment assignment : hit.getAwsHitAssignments()) {
            // Keeps the assignment with the latest submit time; ties keep the earlier one in list
            // order. A HIT without assignments yields null.
            if (lastHitAssignment == null || lastHitAssignment.getSubmitTime().before(assignment.getSubmitTime())) {
                lastHitAssignment = assignment;
            }
        }

        return lastHitAssignment;
    }

    /**
     * Set workerId from last assignment for the given hit, to leave processing to the assignment worker.
     *
     * @param hit target HIT
     */
    private void setAssignToSameWorker(AwsHit hit) {
        // Without any assignment there is no worker to pin, and the HIT's assignment is left as
        // is.
        AwsHitAssignment targetAssignment = getLastHitAssignment(hit);
        if (targetAssignment != null) {
            hit.setAssignedWorkerId(targetAssignment.getWorkerNativeId());
        }
    }

    /**
     * Blocks further assignment by specified worker, to assign the given hit to other available worker.
     *
     * @param hit target HIT
     */
    private void assignToOtherWorker(AwsHit hit) {
        AwsHitAssignment targetAssignment = getLastHitAssignment(hit);
        // Blocks only the last worker; the HIT stays open to everyone else.
        if (targetAssignment != null) {
            hitService.disableHitForWorker(hit.getId(), targetAssignment.getWorkerNativeId());
        }
    }

    /**
     * Update machine tasks and restart their processing.
     *
     * @param run machine run
     * @param streamedRecordResult AwsHit that were streamed to the given run
     * @param joinStep TRUE if current step is in join
     */
    private void restartMachineTasks(Run run, TargetStepStreamResults streamedRecordResult, boolean joinStep) {
        // Completed submissions drop by the number of updated items, floored at zero. For example,
        // 5 completed and 8 updated gives 0.
        run.setCompetedSubmissions(Math.max((0),
                run.getCompetedSubmissions() - streamedRecordResult.getUpdatedItems().size()));
        // The run status is saved before the HITs are restarted. Restarted HITs wait for the join
        // when the source step is a join, and become READY_TO_SUBMIT otherwise.
        run.setStatus(RunStatusEnum.MACHINE_PROCESSING);
        runService.save(run);
        AwsHitProcessingStatusEnum newStatus = joinStep ? AwsHitProcessingStatusEnum.WAITING_FOR_JOIN :
            AwsHitProcessingStatusEnum.READY_TO_SUBMIT;
        int restarted = hitService.restartMachineHits(streamedRecordResult, run.getBlockSize(), newStatus);
        logger.info("Restarted {} HITs for run #{}", restarted, run.getUuid());
    }

    private List<HitSubmissionDataItem> getGoldQuestionFromFile(Run run, CampaignMap next) {
        AdditionalDataDescr add = run.getDescription().getAddData(next.getStepIndex());
        List<HitSubmissionDataItem> result = new ArrayList<>();
        if (add != null) {
            long fileId = add.getFileId();
            // A file id of -1 or lower means no gold file is configured for this step.
            if (fileId > -1) {
                List<HitSubmissionDataItem> dataItems = hitSubmissionDataItemService.getHitSubmissionDataItemFromFile(
                        fileId);

                // File items are typed ADDITIONAL and added to the run. The run's full ADDITIONAL
                // set is then reloaded, which also includes gold items added to it earlier.
                dataItems.forEach((di) -> di.setType(ContentItemSourceEnum.ADDITIONAL));
                hitTemplateContentService.addQuestions(dataItems, run.getId(), null);
                result = dataItemRepository.getItems(run.getId(), ContentItemSourceEnum.ADDITIONAL);

            }
        }
        return result;
    }

    /**
     * Creates param which to send Drools rule
     * @param lastRun
     *            last childRun
     * @param currentCampaignMap current campaignMap
     * @param questionItemIds collection of dataItem IDs
     * @return prepared Drools param
     */
    private CompositeRuleContext prepareRuleContext(Run lastRun, CampaignMap currentCampaignMap,
            Set<Long> questionItemIds) {
        // The default next step is the source run's next step index, or null when it has none.
        Integer defaultNextStepIdentity =
                lastRun.findNexStep() == null ? null : lastRun.findNexStep().getStepIndex();
        // The index map is handed to the context before it is filled; the run loop below adds the
        // hit ids of each run's questions to it.
        Map<Long, String> contextHitIdsIndex = Maps.newHashMap();
        BusinessRule rule = currentCampaignMap.getBusinessRule();
        CompositeRuleContext ctx = new CompositeRuleContext(rule,
                defaultNextStepIdentity,
                lastRun, contextHitIdsIndex, currentCampaignMap);
        ctx.setSqcService(sqcService);

        boolean moderationFlag = RuleContextFlagUtils.isModeration(rule);

        boolean useOnlyLastRunData = false;
        // The snapshot-root flag wins. Otherwise, workflow rules and the only-last-run flag limit
        // the facts to the source run. Everything else uses all runs linked to the source run.
        boolean useOnlyLastSnapshotRootData = RuleContextFlagUtils.isOnlyLastSnapshotRootData(rule);
        if (!useOnlyLastSnapshotRootData) {
            useOnlyLastRunData = rule.getRuleType() == RuleTypeEnum.WORKFLOW_RULE
                    || RuleContextFlagUtils.isOnlyLastRunData(rule);
        }

        List<Run> runs = useOnlyLastRunData ? Collections.singletonList(lastRun)
                : campaignService.getLinkedRuns(lastRun);
        if (useOnlyLastSnapshotRootData) {
            // Only reached when the list comes from getLinkedRuns, which must return a mutable
            // list for the trimming to work.
            filterRunsUpToNearestSnapshotRoot(runs);
        }
        ctx.setRuns(runs);

        logger.debug("Rule:");
        // ids(dorsadex) of task data in last run
        for (Run currentRun : runs) {
            // The query depends only on the requested item ids, so every run gets context entries
            // for the same questions, each paired with that run.
            List<AwsHitQuestion> questions = hitQuestionService.findByItemIds(questionItemIds);
            Map<Long, String> indexedHitIds = createHitIdsIndex(questions);
            contextHitIdsIndex.putAll(indexedHitIds);
            List<CompositeRuleDataItemContext> questionCtx = new ArrayList<>(questions.size());
            boolean current = lastRun.getId().equals(currentRun.getId());
            Object[] logParams = new Object[] {currentRun.getCampaignMap().getStepIndex(),
                    currentRun.getTitle(),
                    current};
            logger.debug("\t{} {} - {}:", logParams);

            StringBuilder sb = new StringBuilder();
            for (AwsHitQuestion q : questions) {
                if (questionItemIds.contains(q.getItemId())) {
                    if (logger.isDebugEnabled()) {
                        sb.append(q.getItemId()).append(' ');
                    }

                    questionCtx.add(new CompositeRuleDataItemContext(q, currentRun));
                }
            }
            logger.debug(sb.toString());

            ctx.addFacts(currentRun, questionCtx);
            // Runs are compared by UUID; only the source run's items form the last-step data
            // items.
            if (lastRun.getUuid().equals(currentRun.getUuid())) {
                ctx.addLastStepDataItems(questionCtx);
            }

            // The streaming value is -1 for a run with no submissions. Otherwise it counts
            // submissions that are no longer active, for example 10 total with 4 active gives 6.
            int currentStreamingValue = getCurrentStreamingValue(currentRun, moderationFlag);

            ctx.addCurrentStreamingValue(currentRun, currentStreamingValue);
        }
        preparePossibleSteps(lastRun, ctx);

        // Step tags and run attributes are exposed to the rules through the context's properties
        // and custom attributes.
        ctx.getProperties().put("STEPS_TAGS", lastRun.getCampaign().getTagsMap());
        ctx.setDataStoreService(dataStoreService);
        Map<String, Object> attrMap = RunUtils.getRunAttributesMap(lastRun.getDescription().getAttributes());
        ctx.getCustomAttributes().putAll(attrMap);
        return ctx;
    }

    private Map<Long, String> createHitIdsIndex(List<AwsHitQuestion> questions) {
        Set<Long> questionIds = Sets.newHashSetWithExpectedSize(questions.size());
        for (AwsHitQuestion question : questions) {
            questionIds.add(question.getId());
        }

        // Questions are reduced to their ids and sent in one call, which returns a hit id for each
        // question id.
        return hitService.indexQuestionHitIds(questionIds);
    }

    private void filterRunsUpToNearestSnapshotRoot(List<Run> runs) {
        List<Run> tempList = new ArrayList<>();
        // Walks backwards from the newest run and stops after the first snapshot root, keeping it.
        // The result is newest first: [r1, r2 root, r3, r4] becomes [r4, r3, r2]. With no root,
        // every run is kept in reverse order.
        for (int i = runs.size() - 1; i >= 0; i--) {
            Run current = runs.get(i);
            tempList.add(current);
            if (Boolean.TRUE.equals(current.getDescription().getSnapshotRoot())) {
                break;
            }
        }

        runs.clear();
        runs.addAll(tempList);
    }

    private int getCurrentStreamingValue(Run currentRun, boolean moderationFlag) {
        int totalHits = currentRun.getSubmissionSize();
        if (totalHits == 0) {
            return -1;
        }

        return totalHits - hitService.getActiveHitCount(currentRun, moderationFlag);
    }

    private void preparePossibleSteps(Run lastRun, CompositeRuleContext ctx) {
        // possible next steps
        for (CampaignMap cm : lastRun.getCampaign().getNonDeletedCampaignMaps()) {
            // Every non-deleted step of the campaign becomes a candidate activity. It counts as
            // fired when one of the runs that supplied facts has its step index.
            boolean fired = isStepFired(cm.getStepIndex(), ctx.getFacts().keySet());
            CompositeStep step = new CompositeStep(cm, fired, isModerationStep(cm));
            ctx.getActivities().add(step);
        }
    }

    private boolean isStepFired(Integer stepIndex, Set<Run> runs) {
        boolean result = false;
        // A null step index is never fired.
        if (stepIndex != null) {
            for (Run run : runs) {
                if (stepIndex.equals(run.getStepIdentity())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private boolean isModerationStep(CampaignMap campaignMap) {
        boolean result = false;
        // Only human campaigns with a question can be moderation steps, and only when the
        // question's flag is TRUE; a null flag counts as false.
        if (campaignMap != null && campaignMap.getCampaign() != null) {
            if (!campaignMap.getCampaign().isMachine()) {
                if (campaignMap.getCampaign().getQuestion() != null) {
                    result = Boolean.TRUE.equals(campaignMap.getCampaign().getQuestion().getModerationFlag());
                }
            }
        }
        return result;
    }

    /**
     * Create empty assignments
     *
     * @param childRun
     *            child step run
     */
    private void saveCompositeCampaignStepWorkersNotification(Run childRun) {
        // Machine runs have no workers to notify.
        if (!childRun.isMachine()) {
            endpointStreamingService.createTaskNotifications(childRun);
        }
    }

    private void sendReworkNotifications(Set<HitSubmissionDataItem> itemsToNotify, List<AwsHit> createdHits) {
        // The HITs of the flagged items are looked up by item id and merged with the new HITs
        // flagged for notification. The set removes duplicates, and a single service call is made
        // only when at least one HIT remains.
        List<Long> reworkItemIds = new ArrayList<Long>(itemsToNotify.size());
        reworkItemIds.addAll(itemsToNotify.stream().map(HitSubmissionDataItem::getId).collect(Collectors.toList()));
        Set<AwsHit> reworkHits = new HashSet<>(dataItemRepository.getHitItemIdMap(reworkItemIds).keySet());

        for (AwsHit hit : createdHits) {
            if (hit.isReworkNotification()) {
                reworkHits.add(hit);
            }
        }

        if (!reworkHits.isEmpty()) {
            reworkHitService.sendReworkNotifications(reworkHits);
        }
    }
}
