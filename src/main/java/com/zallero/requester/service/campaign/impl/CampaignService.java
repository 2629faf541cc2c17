/*
 * Implements the campaign service. It creates, clones, saves and soft-deletes campaigns, builds
 * composite campaigns from a question's work-setting steps, and answers count and lookup queries,
 * mostly by delegating to the campaign, statistics and run repositories. A second strand turns
 * stored HIT assignments and answers into result DTOs: assignments are grouped by HIT id, answers
 * are matched to data items by the order encoded in each form field name, and worker accuracies
 * are fetched as a worker-by-answer-code table that later steps read and overwrite. Linked runs
 * are walked through comma-separated parent and child UUID lists, with a UUID cache for each call.
 * Loading methods force lazy associations with Hibernate.initialize while the class-level
 * transaction is open, and save() is the common path that assigns UUIDs and swaps blank composite
 * work settings.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.account.model.Filter;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.campaign.stats.CampaignStatsCountQuestion;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.dto.HitResultsDTO;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.dto.preview.AnswerItemDTO;
import com.zallero.requester.dto.preview.AnswerValueDTO;
import com.zallero.requester.dto.preview.HitPreviewDTO;
import com.zallero.requester.dto.preview.QuestionResultDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CampaignMeta;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.MachineConfigMeta;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.WorkSettingStep;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentRetractionStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.GoldType;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.impl.RunRecordProcessingRetryService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentAnswerService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.requester.util.EncryptionUtils;
import com.zallero.requester.util.JsonUtil;
import com.zallero.requester.util.SnapshotReportHelper;
import com.zallero.requester.util.TemplateContentEditUtils;
import com.zallero.requester.util.WorkSettingStepUtil;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.campaign.ICampaignMapRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignStatisticsReportRepository;
import com.zallero.dorsadex.repository.campaign.ProcessDesignerCampaignDto;
import com.zallero.dorsadex.repository.question.IQuestionRepository;
import com.zallero.dorsadex.repository.rule.IBusinessRuleRepository;
import com.zallero.dorsadex.utils.CampaignStructureUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * <code>ICampaignService</code> service impl implementation.
 */
@Service
@Transactional
@SuppressWarnings({"unchecked", "rawtype"})
public class CampaignService extends BaseService<Campaign, Long> implements ICampaignService {
    /** No answers worker NativeID. */
    public static final String NO_ANSWERS_WORKER_NATIVE_ID = "N/A";

    /** The Constant logger. */
    private static final Logger logger = LoggerFactory.getLogger(CampaignService.class);

    /** Campaign repository. */
    @Autowired
    private ICampaignRepository campaignRepository;

    /** The campaign map repository. */
    @Autowired
    private ICampaignMapRepository campaignMapRepository;

    /** The hit service. */
    @Autowired
    private IHitService hitService;

    /** The business rule repository. */
    @Autowired
    private IBusinessRuleRepository ruleRepository;

    /** The business rule service. */
    @Autowired
    private IRuleService ruleService;

    /** Campaign statistics report repository. */
    @Autowired
    private ICampaignStatisticsReportRepository statisticRepository;

    /** AWS HIT question service. */
    @Autowired
    private IAwsHitQuestionService hitQuestionService;

    /** HIT assignment answer service. */
    @Autowired
    private ITaskAssignmentAnswerService hitAssignmentAnswerService;

    /** HIT assignment service. */
    @Autowired
    private ITaskAssignmentService hitAssignmentService;

    /** The run service. */
    @Autowired
    private IRunService runService;

    /** The question repository. */
    @Autowired
    private IQuestionRepository questionRepository;

    /** Worker service. */
    @Autowired
    private IWorkerService workerService;

    /** Question service. */
    @Autowired
    private IQuestionService questionService;

    /** Machine config service. */
    @Autowired
    private IMachineConfigService machineConfigService;

    /** The composite campaign use case service. */
    @Autowired
    private ICompositeWorkSettingService compositeWorkSettingService;

    /** The filter service. */
    @Autowired
    private IFilterService filterService;

    /** Hit submission data item service. */
    @Autowired
    private IHitDataItemService dataItemService;

    /** Run record processing retry service. */
    @Autowired
    private RunRecordProcessingRetryService processingRetryService;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public BusinessRule findCampaignGoldRuleByID(Long campaignId) {
        // The statistics repository resolves the gold-rule id for the single campaign, and the
        // rule itself is loaded only when an id was found, so a campaign without a gold rule
        // yields null instead of a lookup by a null id.
        Long id = statisticRepository.getBusinessRuleIdBySingleCampaign(campaignId, RuleTypeEnum.GOLD_RULE);
        return id != null ? ruleRepository.getById(id) : null;
    }

    // Both submission-result entry points build the same two inputs, assignments grouped by HIT id
    // and data-item ids grouped by HIT id, and differ only in scope: this one covers a whole run,
    // the next only the HITs keyed in hitResults.
    @Override
    public List<SubmissionResultDTO> getSubmissionsResults(Map<Long, HitResultsDTO> hitResults, Long runId) {
        // Assignments and item ids are loaded for the whole run, but only HITs that appear as keys
        // in hitResults produce DTOs later, so the rest of the run is read and ignored.
        Map<Long, List<AwsHitAssignment>> map = getAwsHitAssignmentsByRun(runId);
        Map<Long, List<Long>> hitIdItemIdsMap = dataItemService.getIdsByRunIdGroupedByHitId(runId);
        return getSubmissionResultDTOs(hitResults, map, hitIdItemIdsMap);
    }

    @Override
    public List<SubmissionResultDTO> getSubmissionsResultsByHitIds(Map<Long, HitResultsDTO> hitResults) {
        // The key set of hitResults scopes both lookups, and an empty hitResults map gives an
        // empty result list because getSubmissionResultDTOs iterates that map.
        final Set<Long> hitIds = hitResults.keySet();
        Map<Long, List<AwsHitAssignment>> map = getAwsHitAssignmentsByHitIds(hitIds);
        final Map<Long, List<Long>> hitIdItemIdsMap = dataItemService.getIdsByHitIds(hitIds);
        return getSubmissionResultDTOs(hitResults, map, hitIdItemIdsMap);
    }

    @Override
    public Map<Long, String> getFilteredIdTitleMapWithCompletedRun(String userName, String timeZone) {
        // The builder starts empty, so its only restrictions are those added by the user's
        // assigned campaign filters; each filter adds to the same builder, so a campaign must
        // satisfy all of them, and the time zone is passed through to every filter.
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, FilterTypeEnum.Campaign);
        for (Filter filter : assignedFilters) {
            filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, timeZone);
        }

        return campaignRepository.getFilteredIdTitleMapWithCompletedRun(criteria);
    }

    /**
     * Creates DTO for the assignment result with questions field response data.
     *
     * @param assignment     current assignment to map
     * @param hitResultsDTO  hit result
     * @param questionFieldMap current data field map
     * @return {@code DTO} object
     */
    private SubmissionResultDTO createAssignmentResultDto(AwsHitAssignment assignment,
            HitResultsDTO hitResultsDTO, Map<String, String> questionFieldMap) {
        // HIT-level fields (URL, id, processing status) come from the result DTO and worker-level
        // fields from the assignment, so all DTOs built for one assignment differ only in their
        // data map.
        SubmissionResultDTO resultBean = new SubmissionResultDTO();
        resultBean.setExternalUrl(hitResultsDTO.getExternalURL());
        resultBean.setHitId(hitResultsDTO.getHitId());
        resultBean.setAssignmentId(assignment.getAssignmentId());
        resultBean.setAssignmentStatus(assignment.getStatus().name());
        // A null retraction status is reported as the literal NONE, so the DTO always carries a
        // non-null string.
        AwsHitAssignmentRetractionStatus retractionStatus = assignment.getRetractionStatus();
        if (retractionStatus != null) {
            resultBean.setRetractionStatus(retractionStatus.toString());
        } else {
            resultBean.setRetractionStatus("NONE");
        }
        resultBean.setWorkerId(assignment.getWorkerNativeId());
        resultBean.setSubmissionStatus(hitResultsDTO.getProcessingStatus());
        // Rejection is derived from the presence of a rejection time, not from the assignment
        // status.
        resultBean.setRejected(assignment.getRejectionTime() != null);
        // The field map is copied into the DTO's own data map, so getData() has to return a
        // non-null, mutable map.
        resultBean.getData().putAll(questionFieldMap);
        resultBean.setSubmissionTimestamp(assignment.getSubmitTime());

        return resultBean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createAndSaveCompositeCampaign(Question question) {
        // Without a work setting, or with a work setting that has no steps, nothing is created or
        // saved.
        WorkSetting workSetting = question.getWorkSetting();
        if (workSetting == null || CollectionUtils.isEmpty(workSetting.getWorkSettingSteps())) {
            return;
        }

        List<WorkSettingStep> workSettingSteps = workSetting.getWorkSettingSteps();
        // The composite is built in memory and saved once at the end, after every step has been
        // attached to it.
        Campaign compositeCampaign = createEmptyHumanCampaign(CampaignType.COMPOSITE, question, null);
        // Created lazily and reused: all steps that carry the placeholder campaign id share one
        // new SINGLE campaign. For steps with ids THIS, 42, THIS one campaign is created and used
        // twice, and campaign 42 is loaded once.
        Campaign thisStepCampaign = null;
        for (WorkSettingStep workSettingStep : workSettingSteps) {
            Long campaignId = workSettingStep.getCampaignId();
            Campaign stepCampaign;
            if (WorkSettingStepUtil.DEFAULT_THIS_CAMPAIGN_ID.equals(campaignId)) {
                if (thisStepCampaign == null) {
                    thisStepCampaign = createThisStepCampaign(question, null);
                }
                stepCampaign = thisStepCampaign;
            } else {
                // Any other id is taken to be an existing campaign and loaded through the
                // inherited getById.
                stepCampaign = getById(campaignId);
            }

            BusinessRule businessRule = workSettingStep.getBusinessRule();
            Integer blockSize = workSettingStep.getBlockSize();

            // CampaignUtils.addComposite attaches the step campaign to the composite together with
            // the step's rule, block size, step index and tags.
            CampaignUtils.addComposite(compositeCampaign, stepCampaign, businessRule, blockSize,
                        workSettingStep.getStepIndex(), workSettingStep.getTags());
        }

        // The creation date is stamped again just before saving, replacing the one set when the
        // empty campaign was built.
        compositeCampaign.setCreatioDate(new Date());
        save(compositeCampaign);
    }

    /**
     * Creates an empty (not saved) campaign filled with question properties.
     *
     * @param type     campaign type to set.
     * @param question question to get required properties to set.
     * @param title    campaign title. If null, question title with type specified in square braces is used.
     *
     * @return created campaign.
     */
    private Campaign createEmptyHumanCampaign(CampaignType type, Question question, String title) {
        // The campaign is only filled, not saved; the caller decides when to persist it.
        Campaign campaign = new Campaign();
        campaign.setType(type);
        campaign.setStatus(CampaignStatus.ACTIVE);
        campaign.setCreatioDate(new Date());
        // Only SINGLE gets the HUMAN executing type; every other type, COMPOSITE included, is
        // marked COMPOSITE.
        campaign.setExecutingType(type == CampaignType.SINGLE ? ExecutingTypeEnum.HUMAN : ExecutingTypeEnum.COMPOSITE);
        campaign.setUuid(UUIDUtils.generateUUID());
        // With a null title the question title is suffixed with the type name, so a question
        // titled Survey gives Survey [COMPOSITE] for a composite campaign.
        campaign.setTitle(title == null ? question.getTitle() + " [" + type.name() + "]" : title);
        campaign.setDescription(question.getDescription());
        campaign.setActive(true);
        // Gold settings start disabled: no repeated gold bucket, block size 0, ratio 0 and the
        // percentage gold type.
        campaign.setRepeatedGoldBucket(false);
        campaign.setGoldBucketBlockSize(0);
        campaign.setGoldRatio(0);
        campaign.setGoldType(GoldType.Percentage);
        campaign.setOrigination(Origination.CREATED_MANUALLY);
        return campaign;
    }

    /**
     * Creates and saves "this step" human campaign for the given question.
     *
     * @param question human campaign question to cause campaign to be created.
     * @param title    campaign title. If null, question title with type specified in square braces is used.
     * @return saved "this step" campaign.
     */
    private Campaign createThisStepCampaign(Question question, String title) {
        // Unlike the composite, this SINGLE campaign is linked to the question and saved at once
        // through save(), so it is persisted by the time addComposite attaches it as a step.
        Campaign result = createEmptyHumanCampaign(CampaignType.SINGLE, question, title);
        result.setQuestion(question);
        return save(result);
    }

    /**
     * Get original data in raw format for the given hit.
     *
     * @param hitId hit id to retrieve data for.
     * @return map where key is a data item id and value is a map of column name to column data value (textual).
     */
    private Map<Long, Map<String, String>> getOriginalData(Long hitId) {
        // Null items are skipped, while an item with no values still gets an entry holding an
        // empty map. If two values share a name, the later one overwrites the earlier. Example:
        // item 7 with values color=red and size=L gives {7={color=red, size=L}}.
        List<HitSubmissionDataItem> items = dataItemService.getByHitId(hitId);
        Map<Long, Map<String, String>> result = new HashMap<Long, Map<String, String>>();
        for (HitSubmissionDataItem item : items) {
            if (item != null) {
                Long itemId = item.getId();
                Map<String, String> originalMap = new HashMap<String, String>();
                // The inner map is registered before it is filled, so the entry exists even when
                // the value list is empty.
                result.put(itemId, originalMap);
                List<HitSubmissionDataItemValue> values = item.getValues();
                if (!CollectionUtils.isEmpty(values)) {
                    for (HitSubmissionDataItemValue itemValue : values) {
                        originalMap.put(itemValue.getName(), itemValue.getValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HitPreviewDTO getHitPreviewResults(Long hitId, boolean loadWorkerAccuracyData) {
        // Loads the HIT and delegates; the caller decides whether worker accuracies are fetched,
        // while the single-argument overload below always fetches them.
        AwsHit hit = hitService.getById(hitId);
        return getHitPreviewResults(hit, loadWorkerAccuracyData);
    }

    @Override
    public HitPreviewDTO updateWorkerAccuraciesForHit(Long hitId, boolean loadAccuracyData) {
        // Unlike the plain preview, the HIT's question items are first refreshed by the question
        // service, and the HIT it returns is the one the preview is built from.
        AwsHit hit = hitService.getById(hitId);
        return getUpdatedHitPreviewResult(hit, loadAccuracyData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HitPreviewDTO getHitPreviewResults(Long hitId) {
        AwsHit hit = hitService.getById(hitId);
        return getHitPreviewResults(hit, true);
    }

    private HitPreviewDTO getUpdatedHitPreviewResult(AwsHit hit, boolean loadAccuracyData) {
        // The reassigned hit is the instance returned by updateHitQuestionsItems, so the preview
        // reads the refreshed question items and the worker accuracies stored on them.
        hit = hitQuestionService.updateHitQuestionsItems(hit);
        return getHitPreviewResults(hit, loadAccuracyData);
    }

    /**
     * Returns HIT preview data by HIT.
     *
     * @param hit             hit.
     * @param loadAccuracyData whether worker accuracy data should be loaded
     * @return data DTO corresponded with HIT.
     */
    private HitPreviewDTO getHitPreviewResults(AwsHit hit, boolean loadAccuracyData) {

        // Two shapes of result come out of this method: with assignments, one column per worker
        // and one row per data item holding that worker's answers; without any, a single
        // placeholder column, so the original data can still be shown.
        logger.trace("HIT preview data retrieval for {}", hit);

        // populate HitAssignment columns
        Map<Long, List<AwsHitAssignment>> map = getAwsHitAssignmentsByRun(hit.getRun().getId());
        // All assignments of the HIT's run are loaded and grouped, then only this HIT's list is
        // used. The LinkedHashMap keeps rows in insertion order, which in the first branch below
        // is ascending data-item id.
        Map<Long, QuestionResultDTO> questionMap = new LinkedHashMap<Long, QuestionResultDTO>();
        Map<Long, Map<String, String>> originalData = getOriginalData(hit.getId());

        HitPreviewDTO result = new HitPreviewDTO();
        if (map.get(hit.getId()) != null) {
            List<AwsHitAssignment> assignments = map.get(hit.getId());

            // Without accuracy loading an empty table is used, so every percent read from it is
            // null and the comparisons in updateAccuracyIfExists never find a value to replace.
            Table<String, String, Double> workerAccuracies;
            if (loadAccuracyData) {
                workerAccuracies = fillWorkerAccuracies(hit, assignments);
            } else {
                workerAccuracies = HashBasedTable.create();
            }

            // Ids are sorted so rows appear in ascending data-item order; null ids are skipped
            // below.
            List<Long> dataItemIds = dataItemService.getIdsByHitId(hit.getId());
            Collections.sort(dataItemIds);

            for (AwsHitAssignment assignment : map.get(hit.getId())) {

                // Column keys are worker native ids, so two assignments by the same worker share
                // one column and the status of the later one is the one kept.
                result.getColumns().put(assignment.getWorkerNativeId(), assignment.getStatus());

                //get assignment answers values
                Map<String, AnswerValueDTO> answerValues = getAssignmentAnswerValues(assignment, workerAccuracies);

                // Each assignment visits every data item and scans all of its answers for each
                // item, so the work grows as assignments × items × answers.
                for (Long dataItemId : dataItemIds) {
                    if (dataItemId != null) {
                        QuestionResultDTO questionResultDTO = null;
                        // The row for an item is created by the first assignment that reaches it
                        // and reused by the rest, so the answers of every worker land in the same
                        // QuestionResultDTO.
                        if (!questionMap.containsKey(dataItemId)) {
                            questionResultDTO = new QuestionResultDTO(dataItemId);
                            questionMap.put(dataItemId, questionResultDTO);
                        } else {
                            questionResultDTO = questionMap.get(dataItemId);
                        }

                        for (Entry<String, AnswerValueDTO> entry : answerValues.entrySet()) {
                            String fieldName = entry.getKey();
                            // An answer belongs to the current item only when the order parsed
                            // from its field name equals the item id; the field name with the
                            // order trimmed off becomes the answer's key in the row.
                            Long currentInputOrder = SnapshotReportHelper.getOrder(fieldName);
                            if (dataItemId.equals(currentInputOrder)) {
                                String name = SnapshotReportHelper.trimOrder(fieldName);
                                AnswerValueDTO valueDTO = entry.getValue();

                                // Add answer to DTO object
                                AnswerItemDTO addedItem = questionResultDTO.addValue(name, assignment.getWorkerNativeId(),
                                        valueDTO);

                                // add accuracy for each answer item
                                if (StringUtils.isNotBlank(addedItem.getCorrectInputValue())) {
                                    // Accuracy is computed only for answers that carry a non-blank
                                    // correct value; the others keep whatever accuracy the DTO
                                    // starts with.
                                    double accuracy = calculateAnswerItemCorrectValueAccuracy(hit, name, addedItem,
                                        valueDTO, fieldName, workerAccuracies);
                                    addedItem.setAccuracy(accuracy);
                                }

                            }
                        }

                        // Original data is attached once per assignment, so every worker's column
                        // receives the item's raw values; items with no stored values get none.
                        Map<String, String> originalValues = originalData.get(dataItemId);
                        if (originalValues != null) {
                            questionResultDTO.addOriginalData(originalValues, assignment);
                        }
                    }
                }
            }

        } else {
            // Populate details if there are no assignments for HIT
            AwsHitAssignment assignment = new AwsHitAssignment();
            // The placeholder assignment is never persisted; it only gives the row builder the N/A
            // worker id and a status. A finished HIT maps to APPROVED, one under rework to
            // REJECTED, anything else to SUBMITTED, and finished is checked first, so a HIT that
            // reports both is shown as APPROVED.
            assignment.setAwsHit(hit);
            assignment.setWorkerNativeId(NO_ANSWERS_WORKER_NATIVE_ID);

            // Add status if the HIT is completed or under rework to meet all scenarios when run has no processed tasks.
            if (hit.isFinished()) {
                assignment.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
            } else if (hit.isRework()) {
                assignment.setStatus(AwsHitAssignmentProcessingStatus.REJECTED);
            } else {
                assignment.setStatus(AwsHitAssignmentProcessingStatus.SUBMITTED);
            }
            result.getColumns().put(assignment.getWorkerNativeId(), assignment.getStatus());

            // Here rows come from the original data itself, iterated in HashMap order, so unlike
            // the branch above the rows are not sorted by item id.
            for (Entry<Long, Map<String, String>> entry : originalData.entrySet()) {
                Long dataItemId = entry.getKey();
                QuestionResultDTO questionResultDTO;
                if (!questionMap.containsKey(dataItemId)) {
                    questionResultDTO = new QuestionResultDTO(dataItemId);
                    questionMap.put(dataItemId, questionResultDTO);
                } else {
                    questionResultDTO = questionMap.get(dataItemId);
                }

                Map<String, String> value = entry.getValue();
                if (value != null) {
                    questionResultDTO.addOriginalData(value, assignment);
                }
            }
        }

        // Rows are appended in the map's insertion order.
        result.getQuestions().addAll(questionMap.values());
        return result;
    }

    /**
     * Fill worker accuracies.
     *
     * @param hit         hit.
     * @param assignments assignments.
     * @return table of worker accuracies by worker native ID and answer code
     */
    private Table<String, String, Double> fillWorkerAccuracies(AwsHit hit, List<AwsHitAssignment> assignments) {
        // Only human-task runs are looked up; for any other run the empty table is returned. A
        // human run must have a question with a work setting, whose id scopes the accuracy query.
        Run run = hit.getRun();
        Table<String, String, Double> workerAccuracies = HashBasedTable.create();
        if (run.isHumanTask()) {
            Set<String> workerNativeIds = new HashSet<String>();
            Set<String> answerCodes = new HashSet<String>();
            Long useCaseId = run.getQuestion().getWorkSetting().getId();

            // Only answers flagged to be checked contribute. Their worker ids and answer codes are
            // gathered into sets, so the worker service is called once with distinct keys, and
            // later readers index the table by worker native id, then answer code.
            for (AwsHitAssignment assignment : assignments) {
                for (AwsHitAssignmentAnswer answer : assignment.getAwsHitAssignmentAnswers()) {
                    if (answer.isToCheckAnswer()) {
                        // The check runs for every checked answer and throws a
                        // NullPointerException naming the HIT id when the run is missing.
                        Preconditions.checkNotNull(hit.getRun(), "Passed HIT %s with null run attribute", hit.getId());
                        String answerCode = AnswerUtils.extractAnswerCode(answer.getFormInputName());
                        answerCodes.add(answerCode);
                        String workerNativeId = answer.getAwsHitAssignment().getWorkerNativeId();
                        workerNativeIds.add(workerNativeId);
                    }
                }
            }

            workerAccuracies = workerService.getWorkerConfidences(useCaseId, workerNativeIds, answerCodes);
        }
        return workerAccuracies;
    }


    /**
     * Get assignment answer values for the assignments.
     *
     * @param assignment               assignment
     * @param workerAccuracies worker accuracies
     * @return Map : {task item name; task item value}
     */
    private Map<String, AnswerValueDTO> getAssignmentAnswerValues(AwsHitAssignment assignment,
                    Table<String, String, Double> workerAccuracies) {

        // Answers whose value was known in advance are left out. The first answer for a form input
        // name creates the DTO, and later answers with that name are appended to its multi-values:
        // three answers named q1 with values a, b, c give a DTO built from a, with b and c added
        // to its multi-values.
        Map<String, AnswerValueDTO> answerValues = new LinkedHashMap<String, AnswerValueDTO>();
        for (AwsHitAssignmentAnswer assignmentAnswer : assignment.getAwsHitAssignmentAnswers()) {
            String name = assignmentAnswer.getFormInputName();
            if (!assignmentAnswer.isInAdvanceKnownValue()) {
                AnswerValueDTO answerDTO;
                if (answerValues.containsKey(name)) {
                    // Set multi values if the value for the same name already exists.
                    answerDTO = answerValues.get(name);
                    answerDTO.getMultiValues().add(assignmentAnswer.getFormInputValue());
                } else {
                    answerDTO = createAnswerDto(assignment.getAwsHit(), assignmentAnswer, workerAccuracies);
                }
                // Putting an existing key again keeps its original position in the LinkedHashMap,
                // so the order follows the first appearance of each name.
                answerValues.put(name, answerDTO);
            }
        }
        return answerValues;
    }

    /**
     * Calculates {@link AnswerItemDTO} accuracy percentage. Also updates worker accuracies if they were updated after HIT was finished.
     *
     * @param hit hit of answer
     * @param name name of inputName
     * @param addedItem added {@link AnswerItemDTO} to calculate accuracy for
     * @param valueDTO value to determine for if it is for correct answer
     * @param fieldName field name
     * @param workerAccuracies worker accuracies
     * @return {@link AnswerItemDTO} accuracy percentage for the correct answer
     */
    private double calculateAnswerItemCorrectValueAccuracy(AwsHit hit, String name, AnswerItemDTO addedItem,
                    AnswerValueDTO valueDTO, String fieldName, Table<String, String, Double> workerAccuracies) {
        // Scans every question of the HIT for an item with this name and, among its answer items,
        // takes the estimated confidence of the one whose value equals the correct value. A later
        // match overwrites an earlier one, and with no match the result stays 0. Example: answer
        // items yes (0.8) and no (0.2) with correct value yes give 0.8.
        Set<AwsHitQuestion> hitQuestions = hit.getAwsHitQuestions();
        double accuracy = 0;
        for (AwsHitQuestion hitQuestion : hitQuestions) {
            AwsHitQuestionItem questionItem = hitQuestion.getQuestionItem(name);
            if (questionItem != null) {
                List<AwsHitQuestionAnswerItem> answerItems = questionItem.getAnswerItems();
                for (AwsHitQuestionAnswerItem answerItem : answerItems) {
                    String correctValue = valueDTO.getCorrectInputValue();

                    // Runs for every answer item, before the match test, so the stored accuracies
                    // of all answer items are compared with the table and may overwrite it as a
                    // side effect.
                    updateAccuracyIfExists(addedItem, fieldName, answerItem.getWorkerAccuracies(), workerAccuracies);

                    // equals is called on the answer item's value, so that value must be non-null;
                    // a null correct value simply never matches.
                    if (answerItem.getFormInputValue().equals(correctValue)) {
                        accuracy =  answerItem.getEstimatedConfidence();
                    }
                }
            } else {
                logger.warn("AwsHitQuestionItem for field '{}' was not found in AwsHitQuestion #{}", name, hitQuestion.getId());
            }
        }
        return accuracy;
    }

    /**
     * Update {@link AnswerItemDTO} and workerAccuracies accuracy if some did not exist before.
     *
     * @param addedItem {@link AnswerItemDTO} to check outdated accuracy and update it
     * @param fieldName field fieldName of current accuracies
     * @param persistedAccuracies stored accuracies
     * @param workerAccuracies current worker accuracies to be checked
     */
    private void updateAccuracyIfExists(AnswerItemDTO addedItem, String fieldName, Map<String, Double> persistedAccuracies,
                    Table<String, String, Double> workerAccuracies) {
        // The persisted map is keyed by worker native id. An entry only has an effect when the
        // table already holds a value for that worker and answer code and the two differ; then the
        // table and the item's value for that worker both take the persisted number. Example:
        // table 0.70, persisted 0.80 makes both 0.80; with no table entry nothing changes.
        String answerCode = AnswerUtils.extractAnswerCode(fieldName);
        Map<String, AnswerValueDTO> answerValues = addedItem.getValues();
        if (!MapUtils.isEmpty(persistedAccuracies)) {
            for (Entry<String, Double> entry : persistedAccuracies.entrySet()) {
                Double accuracy = workerAccuracies.get(entry.getKey(), answerCode);
                if (accuracy != null && !accuracy.equals(entry.getValue())) {
                    workerAccuracies.put(entry.getKey(), answerCode, entry.getValue());
                    AnswerValueDTO answerValueDTO = answerValues.get(entry.getKey());
                    if (answerValueDTO != null) {
                        answerValueDTO.setPercent(entry.getValue());
                    }
                }
            }
        } else {
            // A null or empty persisted map marks the item as one whose worker accuracies can be
            // recalculated.
            addedItem.setWorkerAccuraciesRecalculatable(Boolean.TRUE);
        }
    }

    /**
     * Creates new answer DTO.
     *
     * @param hit          the hit where answer is
     * @param assignmentAnswer the assignment answer
     * @param workerAccuracies worker accuracies
     * @return the new DTO object
     */
    private AnswerValueDTO createAnswerDto(AwsHit hit, AwsHitAssignmentAnswer assignmentAnswer,
                            Table<String, String, Double> workerAccuracies) {
        // Address answers are built by the answer service from the submitted value and status.
        // Every other answer wraps that value directly, after decrypting it when it was known in
        // advance.
        boolean addressAnswer = hitAssignmentAnswerService.isAddressAnswer(assignmentAnswer, hit);
        String inputName = assignmentAnswer.getFormInputValue();
        AnswerValueDTO answerDTO;
        if (addressAnswer) {
            answerDTO = hitAssignmentAnswerService.createAddressValueAnswer(inputName, assignmentAnswer.getStatus());
        } else {
            String inputValue = inputName;
            if (assignmentAnswer.isInAdvanceKnownValue()) {
                inputValue = EncryptionUtils.getInstance().decrypt(inputValue);
            }
            answerDTO = new AnswerValueDTO(inputValue, assignmentAnswer.getStatus());
        }

        // Correctness fields are copied as they are; a null gold flag is treated as false.
        answerDTO.setCorrect(assignmentAnswer.getCorrect());
        answerDTO.setCorrectInputValue(assignmentAnswer.getCorrectInputValue());
        Boolean gold = assignmentAnswer.getGold();
        answerDTO.setGold(gold != null && gold);
        // Only answers flagged to be checked get a percent, looked up by worker native id and
        // answer code; when the table has no such entry the percent is set to null.
        if (assignmentAnswer.isToCheckAnswer()) {
            String workerNativeId = assignmentAnswer.getAwsHitAssignment().getWorkerNativeId();
            String answerCode = AnswerUtils.extractAnswerCode(assignmentAnswer.getFormInputName());

            Double accuracy = workerAccuracies.get(workerNativeId, answerCode);
            answerDTO.setPercent(accuracy);
        }

        return answerDTO;
    }

    /**
     * Gets the {@code Map<Long, List<AwsHitAssignment>>} by run id.
     *
     * @param runId the run id
     * @return the list of hit assignments mapped by hit ID
     */
    private Map<Long, List<AwsHitAssignment>> getAwsHitAssignmentsByRun(Long runId) {
        // Both loaders funnel into getHitIdAssignmentsMap, so callers always receive assignments
        // grouped by HIT id, however they were selected.
        List<AwsHitAssignment> assignments = hitAssignmentService.getByRunId(runId);
        return getHitIdAssignmentsMap(assignments);
    }

    /**
     * Gets {@code Map<Long, List<AwsHitAssignment>>} by hit ids collection.
     *
     * @param hitIds the hit ids
     * @return the list of hit assignments mapped by hit ID
     */
    private Map<Long, List<AwsHitAssignment>> getAwsHitAssignmentsByHitIds(Collection<Long> hitIds) {
        final List<AwsHitAssignment> assignments = hitAssignmentService.getByHitIds(hitIds);
        return getHitIdAssignmentsMap(assignments);
    }

    /**
     * Gets hit ID assignments map.
     *
     * @param assignments the assignments
     * @return the hit ID assignments map
     */
    private Map<Long, List<AwsHitAssignment>> getHitIdAssignmentsMap(List<AwsHitAssignment> assignments) {
        // Setup hit Id assignment list map
        Map<Long, List<AwsHitAssignment>> map = new HashMap<Long, List<AwsHitAssignment>>();

        //populate map with assignment by HIT id
        for (AwsHitAssignment assignment : assignments) {
            // computeIfAbsent creates a list the first time a HIT id appears, and assignments keep
            // the service's result order within each list. A HIT with no assignments has no key at
            // all, which callers detect through get() returning null or through getOrDefault.
            Long hitId = assignment.getAwsHit().getId();
            List<AwsHitAssignment> list = map.computeIfAbsent(hitId, k -> new ArrayList<>(1));
            list.add(assignment);
        }
        return map;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    @Override
    public List<Run> getLinkedRuns(Run run) {
        // Starts from the root, so runs that share a root UUID yield the same list. The root is
        // added and cached before the walk, which then goes down level by level through child
        // UUIDs; the LinkedHashSet keeps the root first, then each level in discovery order.
        run  = findRootRun(run);
        Set<Run> result = new LinkedHashSet<>();
        Map<String, Run> runCache = new HashMap<>();
        result.add(run);
        runCache.put(run.getUuid(), run);
        fillChildRuns(Collections.singletonList(run), result, runCache);

        return new ArrayList<>(result);
    }

    /**
     * Recursively collects parent runs of the given runs.
     * @param runs runs to resolve parents for
     * @param result set to fill
     * @param runCacheMap runs already loaded, by UUID
     */
    private void getParentRuns(Set<Run> runs, Set<Run> result, Map<String, Run> runCacheMap) {
        // Breadth-first walk upward. Each run's parentRunUUID is split on commas, and every parent
        // is taken from the cache or loaded by UUID, then cached, added to the result and queued
        // for the next level. The recursion ends when a level produces no parents.
        Set<Run> nextLevel = new LinkedHashSet<>();
        for (Run run : runs) {
            if (run.getParentRunUUID() != null) {
                StringTokenizer tkn = new StringTokenizer(run.getParentRunUUID(), ",");
                while (tkn.hasMoreElements()) {
                    String runUUID = tkn.nextToken();
                    // Reassigning the loop variable does not disturb the token loop: the tokenizer
                    // was built from the child's parent list before the first reassignment, so
                    // every token still comes from that list.
                    run = runCacheMap.get(runUUID);
                    run = run != null ? run : runService.getByUUID(runUUID);
                    // Unlike fillChildRuns, a cached parent is still added and queued again, so a
                    // parent reached along two paths is visited on more than one level; the sets
                    // only remove repeats within one level and within the result.
                    runCacheMap.put(run.getUuid(), run);
                    result.add(run);
                    nextLevel.add(run);
                }
            }
        }
        if (!nextLevel.isEmpty()) {
            getParentRuns(nextLevel, result, runCacheMap);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getParentRuns(Run run) {
        // The starting run is placed first, so the list reads from the run itself upward through
        // its parents, level by level.
        Set<Run> result = new LinkedHashSet<>();
        result.add(run);
        getParentRuns(Collections.singleton(run), result, new HashMap<>());

        return new ArrayList<>(result);
    }

    /**
     * Fetches and fills distinct and ordered run set containing linked run and all data about them.
     * @param runs runs to resolve children for
     * @param result
     *            set to fill
     * @param runCache runs already loaded, by UUID
     */
    private void fillChildRuns(List<Run> runs, Set<Run> result, Map<String, Run> runCache) {
        // A child already in the cache is skipped entirely, so each run is loaded, added and
        // expanded at most once even when several parents list it; this also ends the recursion
        // when UUIDs point back to runs already seen.
        List<Run> nextLevel = new ArrayList<>();
        for (Run run : runs) {
            if (run.getChildrenRunUUID() != null) {
                // StringTokenizer drops empty tokens, so a list such as a,,b yields a and b;
                // spaces are not trimmed and stay part of the UUID.
                StringTokenizer tkn = new StringTokenizer(run.getChildrenRunUUID(), ",");
                while (tkn.hasMoreElements()) {
                    String uuid = tkn.nextToken();
                    Run child = runCache.get(uuid);
                    if (child == null) {
                        child = runService.getByUUID(uuid);
                        runCache.put(uuid, child);
                        result.add(child);
                        nextLevel.add(child);
                    }
                }
            }
        }
        if (!nextLevel.isEmpty()) {
            fillChildRuns(nextLevel, result, runCache);
        }
    }

    /**
     * Return the root run in the following pattern:<br>
     * run->parent['rootRunUUID']<br>
     * This method is used to simplify linked runs fetching.
     *
     * @param run {@link Run} to retreive the root for.
     * @return the root {@link Run}.
     */
    private Run findRootRun(Run run) {
        Run root = run;
        // A run whose own UUID equals its root UUID is its own root and needs no lookup; otherwise
        // the root is loaded by UUID.
        if (!run.getUuid().equals(run.getRootRunUUID())) {
            root = runService.getByUUID(run.getRootRunUUID());
        }
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> getFilteredActive(String userName, String timeZone) {
        // Active status is the base condition, and each assigned filter then narrows the same
        // builder, so a campaign must satisfy all of the filters.
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(Expression.forName("status").eq(CampaignStatus.ACTIVE));

        // Use all campaign filters. Use intersection of conditions from filters.
        List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, FilterTypeEnum.Campaign);
        for (Filter filter : assignedFilters) {
            filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, timeZone);
        }
        return campaignRepository.findAll(criteria);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> getMachine() {
        // Selection is by executing type rather than campaign type, and no status restriction is
        // added.
        return campaignRepository.findByProperty("executingType", ExecutingTypeEnum.MACHINE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> getComposite() {
        // Both conditions must hold: active status and the COMPOSITE type.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("status", CampaignStatus.ACTIVE);
        properties.put("type", CampaignType.COMPOSITE);

        return campaignRepository.findByProperties(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Campaign> getByChainUuid(String chainUuid) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("status", CampaignStatus.ACTIVE);
        // The property path to the version's component UUID comes from CampaignMeta, so campaigns
        // of one chain are matched on that nested property together with active status.
        properties.put(CampaignMeta.version().componentUuid(), chainUuid);

        List<Campaign> campaigns = campaignRepository.findByProperties(properties);

        return campaigns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> getNewWorkflowComposite() {
        // Narrows getComposite further to campaigns that are not work-setting bases and use the
        // NEW_WORKFLOW composite version.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("status", CampaignStatus.ACTIVE);
        properties.put("workSettingBase", Boolean.FALSE);
        properties.put("type", CampaignType.COMPOSITE);
        properties.put("compositeCampaignVersion", CompositeCampaignVersion.NEW_WORKFLOW);

        return campaignRepository.findByProperties(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Campaign save(Campaign campaign) {
        // Only a new campaign (null id) with a blank UUID gets one generated; a campaign that
        // already has an id keeps its UUID, even a blank one.
        if (campaign.getId() == null && StringUtils.isBlank(campaign.getUuid())) {
            campaign.setUuid(UUIDUtils.generateUUID());
        }

        // A null composite work setting is left as it is; only one that reports isBlank() is
        // replaced.
        if (campaign.getCompositeWorkSetting() != null && campaign.getCompositeWorkSetting().isBlank()) {
            // replace a blank UseCase with the shared blank one
            CompositeWorkSetting blankUseCase = compositeWorkSettingService.getBlank();
            campaign.setCompositeWorkSetting(blankUseCase);
        }

        return super.save(campaign);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Campaign saveClonedCampaign(Campaign campaign) {
        // Check if provided campaign is null, return this campaign as result.
        if (campaign == null) {
            return null;
        }

        // Rules are deduplicated by UUID across the campaign's maps: the first map with a given
        // rule UUID saves the rule and caches the saved instance, and later maps with that UUID
        // receive the same instance, so three maps sharing rule R save R once. Each step campaign
        // goes through save(), and the parent is saved last.
        Set<CampaignMap> campaignMaps = campaign.getCampaignMaps();
        Map<String, BusinessRule> rules = new HashMap<String, BusinessRule>();

        for (CampaignMap campaignMap : campaignMaps) {
            updateRule(campaignMap, rules);
            updateCampaign(campaignMap);
        }

        return save(campaign);
    }

    /**
     * Creates a copy of the campaign by given uuid for using it as the Workflow in UseCase.
     *
     * @param campaignUUID specified UUID.
     * @return copied campaign object.
     */
    @Override
    public Campaign createCopyCampaignForUseCase(String campaignUUID) {
        // The copy is flagged as a work-setting base and a valid workflow before saving, which
        // keeps it out of queries that require workSettingBase to be false, such as
        // getFilteredRowCount and getNewWorkflowComposite.
        Campaign campaign = getByUUID(campaignUUID).clone();
        campaign.setWorkSettingBase(true);
        campaign.setValidWorkflow(true);
        return saveClonedCampaign(campaign);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isPartOfCompositeCampaign(Campaign campaign) {
        // Only non-deleted maps that point at the campaign count, and one such map whose parent
        // status is not DELETED is enough for true.
        Map<String, Object> properties = new HashMap<>();
        properties.put("campaign", campaign);
        properties.put("deleted", Boolean.FALSE);
        List<CampaignMap> values = campaignMapRepository.findByProperties(properties);

        for (CampaignMap map : values) {
            if (map.getParent().getStatus() != CampaignStatus.DELETED) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean delete(Campaign campaign) {
        // The campaign is reloaded by id and the rest acts on the loaded instance. When it is the
        // last version in its chain, the repository's markCampaignAsLatestInsteadOfDeleted runs
        // first; then the campaign is soft-deleted and saved. The method always returns true.
        campaign = campaignRepository.getById(campaign.getId());
        if (campaign.getVersion().isLastInChain()) {
            campaignRepository.markCampaignAsLatestInsteadOfDeleted(campaign);
        }
        campaign.deleteSoftly();
        save(campaign);

        return true;
    }

    @Override
    public boolean delete(Collection<Campaign> objects) {
        // Each campaign goes through the single-campaign delete, so the reload and chain handling
        // apply to every item; true is returned in all cases.
        for (Campaign campaign : objects) {
            delete(campaign);
        }

        return true;
    }

    @Override
    @Transactional(readOnly = true)
    public Object[] calculateStatistic(Run run) {
        // Returns positional values that callers must read by index: successful, failed,
        // manual-review and pending HIT counts, then the total price. Manual-review stays 0 here;
        // failed is computed only for machine runs and the price only for other runs.
        int failedHits = 0;
        int manualReviewHits = 0;
        int successfulHits = hitService.getCountByStatus(run.getId(), AwsHitProcessingStatusEnum.DONE);
        int pendingHits = hitService.getCountByStatus(run.getId(), AwsHitProcessingStatusEnum.PENDING_STATUSES);
        // Approved assignment counts come back keyed by license UUID.
        Map<String, Double> approvedAssignments = hitAssignmentService.getCountPerLicense(
                        run.getId(), AwsHitAssignmentProcessingStatus.APPROVED);

        double totalRunPrice = 0;
        RunDescription description = run.getDescription();

        if (!run.isMachine()) {
                // Each license's approved count is priced at its crowd's rate and summed. Example:
                // 3 approved under a crowd priced 0.50 and 2 under one priced 1.00 give 3 × 0.50 +
                // 2 × 1.00 = 3.50.
                for (Entry<String, Double> licenseEntry : approvedAssignments.entrySet()) {
                    Crowd crowd = description.getWorkforce().getCrowdByLicenseUUID(licenseEntry.getKey());
                    double pricePerCrowd = description.getCrowdPrice(crowd);
                    totalRunPrice += (pricePerCrowd * licenseEntry.getValue());
                }
            } else {
                // For machine runs, failed HITs are those the HIT service reports as
                // over-processed against the retry service's maximum processing count for the run;
                // only their number is kept.
                List<Long> overProcessedHits = hitService.getOverProcessedHits(
                                run.getId(), processingRetryService.getMaximumProcessingCount(run));
                failedHits = overProcessedHits.size();
            }

        return new Object[] {successfulHits, failedHits, manualReviewHits, pendingHits, totalRunPrice};
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> getCampaignsTitleMap(Set<Long> campaignIds) {
        return statisticRepository.getCampaignsTitleMap(campaignIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void saveOrUpdate(List<CampaignStatisticsReport> list) {
        statisticRepository.saveOrUpdate(list);
    }

    @Override
    public void saveOrUpdate(Campaign campaign) {
        // saveOrUpdate and merge go straight to the repository and bypass this class's save(), so
        // no UUID is generated and a blank composite work setting is not replaced.
        campaignRepository.saveOrUpdate(campaign);
    }

    @Override
    public Campaign merge(Campaign campaign) {
        return campaignRepository.merge(campaign);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCountQuestionsForCampaignRuns(
                    CampaignStatsCountQuestion campaignStatsCountQuestion) {
        return statisticRepository.getCampaignRunQuestionCount(campaignStatsCountQuestion);
    }

    @Override
    @Transactional(readOnly = true)
    public int getCountHitForCampaign(Long campaignId, Boolean includeDeletedRuns, RunTypeEnum runType,
                    boolean sandbox) {
        return statisticRepository.getCampaignHitCount(campaignId, includeDeletedRuns, runType, sandbox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCountHitForWorkSetting(Long workSettingId, Boolean includeDeletedRuns,
                    RunTypeEnum runType, boolean sandbox) {
        return statisticRepository.getWorkSettingHitCount(workSettingId, includeDeletedRuns, runType, sandbox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, CampaignStatisticsDTO> getCountHitForCampaignRuns(List<Long> campaignIds,
                    Boolean includeDeletedRuns, String runTypes, boolean isSandbox, String tags, Long userId) {
        return statisticRepository.getCampaignRunHitCount(campaignIds, includeDeletedRuns, runTypes, isSandbox, tags, userId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void saveOrUpdate(CampaignStatisticsReport campaignStatistics) {
        statisticRepository.saveOrUpdate(campaignStatistics);
    }

    @Override
    public void detachFromContext(Campaign campaign) {
        // Evicting detaches the campaign from the persistence context, so later changes to this
        // instance are not flushed unless it is merged or saved again.
        campaignRepository.evict(campaign);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<CampaignStatisticsReport> findAllNonReportedStats(CampaignStatisticsReportType reportType) {
        // Selects reports of the given type whose report has not been sent yet.
        SimpleCriteriaBuilder criteriaBuilder = SimpleCriteriaBuilder.getInstance();
        criteriaBuilder
                .add(Expression.forName("reportSent").eq(Boolean.FALSE))
                .add(Expression.forName("reportType").eq(reportType));

        return statisticRepository.findAll(criteriaBuilder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public int getRunsInProcessCounts(Campaign campaign) {
        // A run counts as in process when it belongs to the campaign and its status is none of
        // DELETED, COMPLETED or DRAFT.
        SimpleCriteriaBuilder scb = SimpleCriteriaBuilder.getInstance();
        scb.add(Expression.forName("campaign").eq(campaign));
        scb.add(Expression.forName("status").notIn(RunStatusEnum.DELETED,
                        RunStatusEnum.COMPLETED, RunStatusEnum.DRAFT));
        return runService.getRowCount(scb);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true)
    public int getNonDeletedRunsCounts(Campaign campaign, boolean includeQualificationRuns) {
        SimpleCriteriaBuilder scb = createNonDeletedRunsCriteria(campaign, includeQualificationRuns);
        int count = runService.getRowCount(scb);
        // The values are passed to the logger as an Object array, which SLF4J spreads over the
        // three placeholders in order.
        Object[] params = {count, includeQualificationRuns, campaign};
        logger.debug("Retreived {} non deleted runs (qual. included: {}) for {}", params);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true)
    public int getFilteredRowCount(SimpleCriteriaBuilder criteria, String userName, String timeZone, FilterTypeEnum... filterType) {
        // Restrictions are added to a clone of the given builder, or to a new one when it is null:
        // status not DELETED, workSettingBase false, then every campaign filter assigned to the
        // user.
        SimpleCriteriaBuilder criteriaForDeletedAndWorkSettingBase = createCriteriaToExcludeDeletedAndWorkSettingBase(criteria);
        List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, FilterTypeEnum.Campaign);
        for (Filter filter : assignedFilters) {
            filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteriaForDeletedAndWorkSettingBase, filter, timeZone);
        }
        return campaignRepository.getCountByCriteria(criteriaForDeletedAndWorkSettingBase);
    }

    /**
     * Create criteria builder in the following format:<br>
     * BASE_CRITERIA AND (status NE DELETED) AND (workSettingBase EQ false).
     *
     * @param criteria base criteria
     * @return created criteria builder.
     */
    private SimpleCriteriaBuilder createCriteriaToExcludeDeletedAndWorkSettingBase(SimpleCriteriaBuilder criteria) {
        // With null criteria only the two exclusions added below remain.
        SimpleCriteriaBuilder updatedCriteria = criteria != null ? criteria.clone() : SimpleCriteriaBuilder.getInstance();
        updatedCriteria.add(Expression.forName("status").ne(CampaignStatus.DELETED));
        updatedCriteria.add(Expression.forName("workSettingBase").eq(false));
        return updatedCriteria;
    }

    /**
     * Creates criteria builder to retrieve non deleted runs of the campaign.
     *
     * @param campaign campaign.
     * @param includeQualificationRuns include qualification runs flag.
     * @return builder instance with created criteria.
     */
    private SimpleCriteriaBuilder createNonDeletedRunsCriteria(Campaign campaign, boolean includeQualificationRuns) {
        SimpleCriteriaBuilder scb = SimpleCriteriaBuilder.getInstance();
        scb.add(Expression.forName("campaign", true).eq(campaign));
        scb.add(Expression.forName("status", true).notIn(RunStatusEnum.DELETED));
        // With the flag off, qualification runs are excluded by requiring the SIMPLE run type;
        // with it on, runs of any type count as long as their status is not DELETED.
        if (!includeQualificationRuns) {
            scb.add(Expression.forName("runType", true).eq(RunTypeEnum.SIMPLE));
        }
        return scb;
    }

    @Override
    public String serializeTaskParameters(Long campaignId) {
        // A null id returns null without a lookup. A campaign with a question is serialized as
        // that question even if it also has a machine configuration, and a campaign with neither
        // gives null.
        if (campaignId == null) {
            return null;
        }

        Campaign campaign = campaignRepository.getById(campaignId);
        if (campaign.getQuestion() != null) {
            return JsonUtil.questionAsJson(campaign.getQuestion());
        }

        if (campaign.getMachineConfig() != null) {
            return JsonUtil.machineConfigAsJson(campaign.getMachineConfig());
        }

        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign getLatestCampaignForQuestion(Long questionId) {
        return campaignRepository.getLatestByQuestionId(questionId);
    }

    @Override
    public void createHumanCampaign(Question question, String title) {
        // The created campaign is saved but not returned to the caller.
        createThisStepCampaign(question, title);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Campaign> findByCriteria(SimpleCriteriaBuilder criteriaBuilder) {
        return campaignRepository.findAll(criteriaBuilder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> getActiveNotEmptyAndLastInChain(String userName, String timeZone) {
        // Only the user's assigned campaign filters go into the builder; the active, non-empty and
        // last-in-chain conditions are left to the repository query.
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();

        List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, FilterTypeEnum.Campaign);
        for (Filter filter : assignedFilters) {
            filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, timeZone);
        }

        return campaignRepository.getActiveNotEmptyAndLastInChain(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign getByUUID(String uuid, String...eagerAttributes) {
        // Loads by UUID with the named attributes fetched eagerly; when none are given, no extra
        // attributes are named.
        return campaignRepository.getEager("uuid", uuid, eagerAttributes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Campaign getByUUIDWithDependencies(String uuid) {
        // Delegates to the batch loader with a single UUID and returns null when nothing matched.
        List<Campaign> result = getByUUIDsWithDependencies(Collections.singletonList(uuid));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Campaign initializeModerationCampaign(Campaign originalCampaign) {

        // The moderation campaign reference is replaced by one loaded again with its machine
        // configuration and question dependencies; if its UUID matches nothing, the reference
        // becomes null.
        if (originalCampaign.getModerationCampaign() != null) {
            originalCampaign.setModerationCampaign(getByUUIDWithDependencies(originalCampaign.getModerationCampaign().getUuid()));
        }
        return originalCampaign;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> getByUUIDsWithDependencies(Collection<String> uuids) {
        // eagerly load the machine config attributes together with the campaigns
        String[] joinedAttributes = {
                        "machineConfig", CampaignMeta.machineConfig().source().toString(),
                        CampaignMeta.machineConfig().machineWorkSetting().toString(),
                        CampaignMeta.machineConfig().machineWorkSetting().template().toString(),
                        CampaignMeta.machineConfig().options().toString(),
                        CampaignMeta.machineConfig().template().toString(),
                        CampaignMeta.machineConfig().answers().toString(),
                        CampaignMeta.machineConfig().includedConfigs().toString()};

        // Questions are reloaded one campaign at a time through the question service, so N
        // campaigns with questions cost N further lookups.
        List<Campaign> result = campaignRepository.findEager("uuid", uuids, joinedAttributes);
        for (Campaign campaign : result) {
            if (campaign.getQuestion() != null) {
                campaign.setQuestion(questionService.getByIdWithDependencies(campaign.getQuestion().getId()));
            }
        }
        return result;
    }

    @Override
    public List<Campaign> getByIdsForExport(List<Long> ids) {
        // A null or empty id list returns an immutable empty list without a query.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        // Steps and their rules are joined in the query; the rest is forced afterwards by the init
        // methods according to the kind of campaign.
        List<Campaign> campaigns = campaignRepository.findEager("id", ids, new String[] {
                "compositeWorkSetting", "question", "machineConfig", "campaignMaps",
                CampaignMeta.campaignMaps().businessRule().toString()  });
        for (Campaign campaign : campaigns) {
            // Composite is tested first, then human, then machine, and a campaign matching none is
            // returned without further loading. A composite's work-setting campaign is initialized
            // as a composite too.
            if (campaign.isComposite()) {
                initCompositeCampaign(campaign);
                CompositeWorkSetting compositeWorkSetting = campaign.getCompositeWorkSetting();
                if (compositeWorkSetting != null && compositeWorkSetting.getCampaign() != null) {
                    initCompositeCampaign(compositeWorkSetting.getCampaign());
                }
            } else if (campaign.isHuman()) {
                initHumanCampaign(campaign);
            } else if (campaign.isMachine()) {
                initMachineCampaign(campaign);
            }
        }

        return campaigns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> findByConfigUuid(String configUuid) {
        return campaignRepository.findByConfigUuid(configUuid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Campaign refreshCampaignState(Campaign campaign) {
        // Works in three passes: collect the rule, question and machine-config ids of all steps,
        // load each kind once in a batch, then swap each step's references for the loaded
        // instances. Example: four steps sharing rule 5 and using two questions cause one rule
        // lookup for {5} and one question lookup for two ids.
        Set<CampaignMap> campaignMaps = campaign.getCampaignMaps();
        Set<Long> ruleIds = new HashSet<>();
        Set<Long> questionIds = new HashSet<>();
        Set<Long> machineConfigIds = new HashSet<>();

        for (CampaignMap campaignMap : campaignMaps) {
            Campaign childCampaign = campaignMap.getCampaign();
            // Every step must have a business rule, and a human or machine child must have a
            // question or machine config respectively, or this pass throws.
            ruleIds.add(campaignMap.getBusinessRule().getId());
            if (childCampaign.isHuman()) {
                questionIds.add(childCampaign.getQuestion().getId());
            } else if (childCampaign.isMachine()) {
                machineConfigIds.add(childCampaign.getMachineConfig().getId());
            }
        }

        Map<Long, BusinessRule> ruleMap;
        // An empty id set skips the service call and uses an empty map, which the replacement pass
        // then never reads for that kind.
        if (CollectionUtils.isEmpty(ruleIds)) {
            ruleMap = Collections.emptyMap();
        } else {
            List<BusinessRule> rules = ruleService.getByIds(ruleIds);
            ruleMap = new HashMap<>(rules.size());
            for (BusinessRule rule : rules) {
                ruleMap.put(rule.getId(), rule);
            }
        }
        Map<Long, Question> questionMap;
        if (CollectionUtils.isEmpty(questionIds)) {
            questionMap = Collections.emptyMap();
        } else {
            List<Question> questions = questionService.getByIdsWithDependencies(new ArrayList<>(questionIds));
            questionMap = new HashMap<>(questions.size());
            for (Question question : questions) {
                questionMap.put(question.getId(), question);
            }
        }
        Map<Long, MachineConfig> machineConfigMap;
        if (CollectionUtils.isEmpty(machineConfigIds)) {
            machineConfigMap = Collections.emptyMap();
        } else {
            // Machine configs are loaded with their source, work setting (with its answers and
            // template), options, template, answers and included configs fetched eagerly.
            List<MachineConfig> machineConfigs = machineConfigService.getByIdsEager(new ArrayList<>(machineConfigIds),
                            Arrays.asList("source", "machineWorkSetting",
                            MachineConfigMeta.machineWorkSetting().answers().toString(),
                            MachineConfigMeta.machineWorkSetting().template().toString(),
                            "options", "template", "answers", "includedConfigs"));

            machineConfigMap = new HashMap<>(machineConfigs.size());
            for (MachineConfig machineConfig : machineConfigs) {
                machineConfigMap.put(machineConfig.getId(), machineConfig);
            }
        }

        for (CampaignMap campaignMap : campaignMaps) {
            Campaign childCampaign = campaignMap.getCampaign();
            BusinessRule businessRule = campaignMap.getBusinessRule();
            // An id missing from a batch result leaves the step with a null reference; children
            // that are neither human nor machine keep their current references.
            campaignMap.setBusinessRule(ruleMap.get(businessRule.getId()));
            if (childCampaign.isHuman()) {
                Question question = childCampaign.getQuestion();
                childCampaign.setQuestion(questionMap.get(question.getId()));
            } else if (childCampaign.isMachine()) {
                MachineConfig machineConfig = childCampaign.getMachineConfig();
                childCampaign.setMachineConfig(machineConfigMap.get(machineConfig.getId()));
            }

        }

        // The same campaign instance is returned, changed in place.
        return campaign;
    }

    /**
     * Initialize Composite Campaign.
     * Add steps and Business rules and if component is only Composite
     * then fill with structure
     * It is used for worker delivery to initialize all related data.
     *
     * @param compositeCampaign Composite Campaign
     */
    private void initCompositeCampaign(Campaign compositeCampaign) {

        Set<CampaignMap> campaignMaps = compositeCampaign.getCampaignMaps();
        // The structure is cleaned before its XML is read, so the rule and task UUIDs parsed from
        // it reflect the cleaned structure.
        CampaignStructureUtils.cleanCampaignStructure(compositeCampaign);
        String structureXml = compositeCampaign.getCompositeStructureXml();
        Set<String> rules = CampaignUtils.getRuleUUIDsFromStructure(structureXml);
        Set<String> tasks = CampaignUtils.getTaskUUIDsFromStructure(structureXml);

        // Hibernate.initialize forces lazy proxies and collections to load while the session is
        // open, so they can still be read after the transaction ends.
        Hibernate.initialize(campaignMaps);

        // Each step whose rule or campaign is present removes that UUID from the parsed sets, so
        // after the loop they hold only what the structure names but no step provides. Example: a
        // structure naming tasks A, B and C with steps for A and B leaves C, which is then loaded
        // separately.
        for (CampaignMap campaignMap : campaignMaps) {
            BusinessRule businessRule = campaignMap.getBusinessRule();
            if (businessRule != null) {
                rules.remove(businessRule.getUuid());
                Hibernate.initialize(businessRule);
                Hibernate.initialize(businessRule.getTemplate());
            }
            Campaign childCampaign = campaignMap.getCampaign();
            tasks.remove(childCampaign.getUuid());
            // A step's moderation campaign is always initialized as a human campaign, before the
            // step itself.
            Campaign moderationCampaign = childCampaign.getModerationCampaign();
            if (moderationCampaign != null) {
                initHumanCampaign(moderationCampaign);
            }

            if (childCampaign.isMachine()) {
                initMachineCampaign(childCampaign);
            } else if (childCampaign.isHuman()) {
                initHumanCampaign(childCampaign);
            }
        }
        // Leftover rules are loaded with their template and leftover tasks with full dependencies,
        // then set on the composite.
        if (!rules.isEmpty()) {
            compositeCampaign.setBusinessRules(ruleService.getByUUIDs(rules, "template"));
        }

        if (!tasks.isEmpty()) {
            compositeCampaign.setCampaigns(getByUUIDsWithDependencies(tasks));
        }
    }

    /**
     * Initialize Human Campaign.
     * Add instructions and faq items and restricted countries.
     * It is used for worker delivery to initialize all related data.
     *
     * @param campaign Human Campaign
     */
    private void initHumanCampaign(Campaign campaign) {

        // A campaign without a question is left untouched. Otherwise the question's answers,
        // instruction items, FAQ items, rule maps with each map's rule, templates and restricted
        // countries are loaded, plus the work setting with its items and answers when one exists.
        Question question = campaign.getQuestion();

        if (question != null) {
            Hibernate.initialize(question.getAnswers());
            Hibernate.initialize(question.getInstructionItems());
            Hibernate.initialize(question.getFaqItems());
            Hibernate.initialize(question.getQuestionRuleMaps());
            for (QuestionRuleMap map : question.getQuestionRuleMaps()) {
                Hibernate.initialize(map.getBusinessRule());
            }
            Hibernate.initialize(question.getTemplates());
            Hibernate.initialize(question.getRestrictedCountries());

            WorkSetting workSetting = question.getWorkSetting();
            if (workSetting != null) {
                Hibernate.initialize(workSetting);
                Hibernate.initialize(workSetting.getItems());
                Hibernate.initialize(workSetting.getAnswers());
            }
        }

    }

    /**
     * Initialize Machine Campaign.
     * Add Template and Options and Answers and Source
     * It is used for worker delivery to initialize all related data.
     *
     * @param campaign Machine Campaign
     */
    private void initMachineCampaign(Campaign campaign) {

        // The campaign must have a machine configuration; its work setting, template, options,
        // answers and source are loaded.
        MachineConfig machineConfig = campaign.getMachineConfig();

        Hibernate.initialize(machineConfig.getMachineWorkSetting());
        Hibernate.initialize(machineConfig.getTemplate());
        Hibernate.initialize(machineConfig.getOptions());
        Hibernate.initialize(machineConfig.getAnswers());
        Hibernate.initialize(machineConfig.getSource());

    }

    @Override
    public IGenericRepository<Campaign, Long> getRepository() {
        // Supplies the campaign repository to the inherited BaseService methods.
        return campaignRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Campaign saveWithTaskInfoUpdate(Campaign campaign) {
        // Saving comes first, so updateTaskInfo works on the saved campaign, including a generated
        // UUID or a replaced work setting.
        Campaign savedCampaign = save(campaign);
        updateTaskInfo(savedCampaign);
        return savedCampaign;
    }

    /**
     * Update question and task titles if the campaign is not composite and automatically created.
     *
     * @param campaign Campaign to update task title for.
     */
    private void updateTaskInfo(Campaign campaign) {
        // Only automatically created, non-composite campaigns.
        if (campaign.getOrigination() == Origination.CREATED_AUTOMATICALLY && !campaign.isComposite()) {
            // Only campaigns created automatically and not composite pass their title and
            // description on to the question and to their human-task runs. Run titles are cut to
            // 255 characters with abbreviateMiddle, so a 300-character title keeps its start and
            // end with ... between them.
            updateQuestion(campaign.getQuestion(), campaign.getTitle(), campaign.getDescription());
            // Update task title.
            List<Run> tasks = runService.findCampaignRuns(campaign.getId(), null, null, Collections.emptySet());
            for (Run task : tasks) {
                if (task.isHumanTask()) {
                    String taskTitle = StringUtils.abbreviateMiddle(campaign.getTitle(), "...", 255);
                    task.setTitle(taskTitle);
                    logger.debug("Task #{} title was updated with '{}'", task.getUuid(), taskTitle);

                    runService.save(task);
                }
            }
        }
    }

    /**
     * Update question with campaign title and description.
     *
     * @param question      User question.
     * @param campaignTitle Campaign title.
     * @param campaignDescr Campaign description.
     */
    private void updateQuestion(Question question, String campaignTitle, String campaignDescr) {
        if (question != null) {
            // The question title is cut to 128 characters the same way, and that shortened title
            // is also written into the TASK template's content, so the question must have a TASK
            // template.
            String questionTitle = StringUtils.abbreviateMiddle(campaignTitle, "...", 128);
            question.setTitle(questionTitle);
            logger.debug("Question #{} title was updated with value '{}'", question.getId(), questionTitle);

            question.setDescription(campaignDescr);

            Template taskTemplate = question.getTemplateByType(TemplateTypeEnum.TASK);
            String content = taskTemplate.getContent();
            taskTemplate.setContent(TemplateContentEditUtils.changeTitle(content, questionTitle));

            questionRepository.saveOrUpdate(question);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CampaignMap saveCampaignMap(CampaignMap campaignMap) {
        // Merging returns the managed copy, so callers should use the returned map rather than the
        // one they passed in.
        return  campaignMapRepository.merge(campaignMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Campaign> findByName(String name) {
        // No status restriction is added here.
        return campaignRepository.findByProperty("title", name);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> findCampaignTitlesByRunUUIDs(String... uuids) {
        return campaignRepository.findCampaignTitlesByRunUUIDs(uuids);
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignStructure getCampaignStructure(Long campaignId) {
        return campaignRepository.getCampaignStructure(campaignId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isStepOfCompositeCampaign(String campaignUuid, Campaign compositeCampaign) {
        // Only non-deleted steps are compared, by campaign UUID, so each step campaign must have a
        // UUID.
        for (CampaignMap step : compositeCampaign.getNonDeletedCampaignMaps()) {
            String stepCampaignUuid = step.getCampaign().getUuid();
            if (stepCampaignUuid.equals(campaignUuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Update rule in campaign map.
     *
     * @param campaignMap   campaign map.
     * @param rules map of rules.
     */
    private void updateRule(CampaignMap campaignMap, Map<String, BusinessRule> rules) {
        // The first occurrence of a rule UUID saves the rule and caches the saved instance, and
        // later maps with that UUID reuse it. The lookup key is the rule's UUID before saving, and
        // the cache key is the saved rule's UUID.
        BusinessRule businessRule = campaignMap.getBusinessRule();
        if (rules.containsKey(businessRule.getUuid())) {
            campaignMap.setBusinessRule(rules.get(businessRule.getUuid()));
        } else {
            businessRule = ruleService.save(businessRule);
            campaignMap.setBusinessRule(businessRule);
            rules.put(businessRule.getUuid(), businessRule);
        }
    }

    /**
     * Update campaign in campaign map.
     *
     * @param campaignMap   campaign map.
     */
    private void updateCampaign(CampaignMap campaignMap) {
        Campaign campaign = campaignMap.getCampaign();
        // The step campaign goes through this class's save(), so it gets the same UUID and blank
        // work-setting handling as any other campaign.
        campaign = save(campaign);
        campaignMap.setCampaign(campaign);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRunsOnEnvironment(Long campaignId, boolean sandbox) {
        return campaignRepository.hasRunsOnEnvironment(campaignId, sandbox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastRootRunUuid(long campaignId) {
        return campaignRepository.getLastRootRunUuid(campaignId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void swapUuids(Long campaignId1, Long campaignId2) {
        // Both campaigns are loaded first and each UUID must be non-null; the repository then
        // swaps them, given both ids and both current values.
        String uuid1 = getById(campaignId1).getUuid();
        Preconditions.checkNotNull(uuid1, "Failed to find campaign by ID=%d", campaignId1);
        String uuid2 = getById(campaignId2).getUuid();
        Preconditions.checkNotNull(uuid2, "Failed to find campaign by ID=%d", campaignId2);

        campaignRepository.swapUuids(campaignId1, uuid1, campaignId2, uuid2);
    }

    @Override
    public List<ProcessDesignerCampaignDto> findDistinctTitleCampaigns(SimpleCriteriaBuilder criteria) {
        // Campaigns loaded for the designer are reduced to one per title before they are returned.
        List<ProcessDesignerCampaignDto> dtos = campaignRepository.loadCampaignsForDesigner(criteria);
        return filterDuplicatedTitles(dtos);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Pair<String, String>> getIdTitleMapWithRun(SimpleCriteriaBuilder criteria) {
        return campaignRepository.getIdTitleMapWithRun(criteria);
    }

    /**
     * Removes duplicated titles. Returns the only one duplicated campaign
     * with the latest creation date and the one which has valid category id.
     * @param dtos campaigns to filter
     *
     * @return reduced dto list.
     */
    @SuppressWarnings("deprecation")
    private List<ProcessDesignerCampaignDto> filterDuplicatedTitles(List<ProcessDesignerCampaignDto> dtos) {
        // For each title the merge keeps the entry with the latest creation date, and on a tie the
        // one met first stays; creation dates must be non-null. The input list is then filtered by
        // identity against the kept entries, keeping input order, and entries without a category
        // id are dropped. Example: two entries titled X, the earlier one without a category and
        // the later one with category 3, leave only the later; had the later one lacked a
        // category, no X entry would remain.
        Map<String, ProcessDesignerCampaignDto> distinctTitleCampaigns = Maps.newHashMapWithExpectedSize(dtos.size());
        for (ProcessDesignerCampaignDto dto : dtos) {
            distinctTitleCampaigns.merge(dto.getTitle(), dto, (dto1, dto2)-> Stream.of(dto1, dto2)
                    .max(Comparator.comparing(ProcessDesignerCampaignDto::getCreationDate)).get());
        }
        return dtos.stream()
                .filter(dto -> distinctTitleCampaigns.get(dto.getTitle()) == dto)
                .filter(dto -> dto.getCategoryId() != null)
                .collect(Collectors.toList());
    }

    /**
     * Gets {@link SubmissionResultDTO} lists from hits results, hit results and item ids.
     *
     * @param hitResults map of hit results to create dtos for
     * @param map assignments for the hits
     * @param hitIdItemIdsMap item ids grouped by hit id
     * @return List of {@link SubmissionResultDTO} created from DB data
     */
    private List<SubmissionResultDTO> getSubmissionResultDTOs(Map<Long, HitResultsDTO> hitResults, Map<Long,
                    List<AwsHitAssignment>> map, Map<Long, List<Long>> hitIdItemIdsMap) {
        // Produces one DTO per assignment for each field map that
        // SnapshotReportHelper.getDataItemFields returns; HITs with no item ids and HITs without
        // assignments add nothing.
        List<SubmissionResultDTO> submissionResults = new ArrayList<SubmissionResultDTO>();
        for (Entry<Long, HitResultsDTO> hitResultsEntry : hitResults.entrySet()) {
            Long hitId = hitResultsEntry.getKey();
            List<Long> itemIds = hitIdItemIdsMap.get(hitId);
            // a hit may have no data items, so check emptiness.
            if (!CollectionUtils.isEmpty(itemIds)) {
                HitResultsDTO hitResult = hitResults.get(hitId);
                // The list held by hitIdItemIdsMap is sorted in place.
                Collections.sort(itemIds);
                // A HIT that has items but no assignments yet yields no results.
                for (AwsHitAssignment assignment : map.getOrDefault(hitResult.getId(),
                        Collections.<AwsHitAssignment>emptyList())) {
                    // Answers are keyed by form input name in answer order, and a repeated name
                    // keeps only its last value.
                    Map<String, String> answers = new LinkedHashMap<>();
                    for (AwsHitAssignmentAnswer assignmentAnswer : assignment.getAwsHitAssignmentAnswers()) {
                        answers.put(assignmentAnswer.getFormInputName(), assignmentAnswer.getFormInputValue());
                    }
                    List<Map<String, String>> dataItemFields = SnapshotReportHelper.getDataItemFields(answers, itemIds);

                    for (Map<String, String> fieldsMap : dataItemFields) {
                        SubmissionResultDTO resultBean = createAssignmentResultDto(assignment, hitResult, fieldsMap);
                        submissionResults.add(resultBean);
                    }
                }
            }
        }
        return submissionResults;
    }

    @Override
    @Transactional(readOnly = true)
    public Long getIdByUuid(String uuid) {
        return campaignRepository.getIdByProperty("uuid", uuid);
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign loadByIdWithStepsAndStructure(Long campaignId) {
        // Steps, their campaigns and their business rules are fetched eagerly together with the
        // campaign.
        Campaign loadedCampaign = this.getByIdEager(campaignId
                , "campaignMaps"
                , CampaignMeta.campaignMaps().campaign().toString()
                , CampaignMeta.campaignMaps().businessRule().toString());

        // The getter is called only for its effect: it reads the structure XML inside the
        // read-only transaction before the campaign is returned, and its result is discarded.
        loadedCampaign.getCompositeStructureXml();
        return loadedCampaign;
    }
}
