/*
 * Spring service that answers lookups for an external task-rendering layer: building a RunDTO view
 * of a hit, checking per-worker assignment limits, reading assignment answers and data item
 * history, and encrypting text. It holds no state of its own beyond the injected services, and
 * every public method runs inside a transaction, some read-only. findRunByHitUuid resolves the hit
 * for a worker and hands it to createRunDtoForHitAndTask, which reloads it and copies run,
 * question and campaign data into the DTO. isHitAvailableByLimits picks one of three scope helpers
 * by the question's limit scope; each adds the worker's statistics to queued job counts and passes
 * the total to checkAvailability.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.IExternalService;
import com.zallero.appliance.model.BonusStrategyDTO;
import com.zallero.appliance.model.RunDTO;
import com.zallero.model.HitSubmissionDataItemHistory;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.requester.dto.CampaignStatisticsDTO;
import com.zallero.requester.expr.IAvailabilityExpressionParser;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentAnswerService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.EncryptionUtils;
import com.zallero.requester.util.JsonUtil;
import com.zallero.requester.util.SnapshotReportHelper;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.service.hit.AssignmentForHitJobService;
import com.dorsadex.utils.lang.LazyInvocationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ExternalService")
@Transactional
public class ExternalService implements IExternalService {
    private static final Logger logger = LoggerFactory.getLogger(ExternalService.class);
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IRunService runService;
    @Autowired
    private ITaskAssignmentAnswerService hitAssignmentAnswerService;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private EncryptionUtils encryptionUtils;
    @Autowired
    private IAvailabilityExpressionParser availabilityExpressionParser;
    @Autowired
    private IWorkerService workerService;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private AssignmentForHitJobService assignmentForHitJobService;
    @Autowired
    private IAutomationService automationService;

    /**
     * Builds one flat map from form input name to value, so if two answers share a name the later
     * one in the list wins. SnapshotReportHelper then derives question numbers from those keys and
     * groups the fields per data item id. An assignment with no answers gives an empty map to both
     * helpers.
     */
    @Override
    public Map<Long, Map<String, String>> getAssignmentAnswers(String assignmentId) {
        List<AwsHitAssignmentAnswer> answers = hitAssignmentAnswerService.getByAssignmentId(assignmentId);
        Map<String, String> answerMap = new HashMap<>();
        for (AwsHitAssignmentAnswer answer : answers) {
            answerMap.put(answer.getFormInputName(), answer.getFormInputValue());
        }
        Set<Long> dataItemIds = SnapshotReportHelper.getQuestionNumbers(answerMap.keySet());
        return SnapshotReportHelper.getDataItemFieldsMap(answerMap, dataItemIds);
    }

    @Override
    @Transactional(readOnly = true)
    public Template getTemplateByUUID(String templateUUID) {
        return templateService.getByUUID(templateUUID);
    }

    @Override
    public String encryptText(String value) {
        return encryptionUtils.encrypt(value);
    }

    /**
     * Returns null when hitUuid is blank or when hitService finds no hit for this worker. The
     * endpoint task found here is only used for the hit search; createRunDtoForHitAndTask looks it
     * up again from the same id.
     */
    @Override
    public RunDTO findRunByHitUuid(String hitUuid, String endpointTaskId, String workerId, String assignmentId, boolean taskAccepted) {
        RunDTO runDTO = null;
        if (StringUtils.isNotBlank(hitUuid)) {
            EndpointTask endpointTask = endpointTaskService.getByNativeId(endpointTaskId);
            AwsHit hit = hitService.findHitForWorker(endpointTask, workerId, hitUuid, assignmentId, taskAccepted);
            if (hit != null) {
                runDTO = createRunDtoForHitAndTask(hit, endpointTaskId);
            }
        }
        return runDTO;
    }

    /**
     * Availability requires both the limit check and a status check. The limit check runs only
     * when a non-zero limit is set; otherwise, or for a scope the switch does not list, it stays
     * true. The status check is skipped when workerId is null or empty. Otherwise it requires the
     * run to be PROCESSING and the hit SUBMITTED. Example: worker "w1", run PROCESSING, hit
     * SUBMITTED, under the limit gives true; the same with the run in another status gives false
     * and a debug log line.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isHitAvailableByLimits(String workerId, Long runId, String hitUUID) {
        boolean available = true;
        Run run = runService.getById(runId);
        Question question = run.getQuestion();
        if (question.getLimitNumberAssignments() != null && question.getLimitNumberAssignments() != 0) {
            switch (question.getLimitNumberAssignmentsApply()) {
                case Run:
                    available = isAvailableForRun(workerId, run, question);
                    break;
                case Campaign:
                    available = isAvailableForCampaign(workerId, run, question);
                    break;
                case UseCase:
                    available = isAvailableForUseCase(workerId, run, question);
            }
        }
        AwsHit awsHit = hitService.getByUUID(hitUUID);
        boolean isHitAvailableToWorker =
            RunStatusEnum.PROCESSING == run.getStatus() && AwsHitProcessingStatusEnum.SUBMITTED == awsHit.getProcessingStatus();
        boolean availableToWorker = StringUtils.isEmpty(workerId) || isHitAvailableToWorker;
        boolean isHitAvailable = available && availableToWorker;
        if (!isHitAvailable) {
            logger.debug("Hit #{} is not available for render." +
                             "Hit available by limits {}; Worker info available: {}; Run status: {}; Hit status: {}",
                         awsHit.getId(), available, StringUtils.isNotBlank(workerId), run.getStatus(), awsHit.getProcessingStatus());
        }
        return isHitAvailable;
    }

    /**
     * With no work setting, the statistics lookup receives a null id and the use case hit count is
     * taken as 0. The worker's count is stored total hits plus queued jobs for this question, or
     * just the jobs when no statistics exist. The denominator for percent limits is the use case
     * hit count.
     */
    private boolean isAvailableForUseCase(String workerId, Run run, Question question) {
        boolean available;
        WorkSetting workSetting = question.getWorkSetting();
        // With no work setting, null is passed as the id to the statistics lookup and the hit count
        // is taken as 0.
        Long workSettingId = null;
        if (workSetting != null) {
            workSettingId = workSetting.getId();
        }
        BaseWorkerStatistics stats = workerService.getSimpleWorkerStatisticsByWorkSetting(workSettingId, workerId);
        int workSettingHitCount = workSettingId != null ? getUseCaseHitCount(run.getRunType(), workSettingId, run.isSandboxInd()) : 0;
        int countOfJobs = assignmentForHitJobService.getCountOfJobsByUseCase(question.getId(), workerId);
        if (stats == null) {
            available = checkAvailability(question, countOfJobs, workSettingHitCount);
        } else {
            available = checkAvailability(question, stats.getTotalHits() + countOfJobs, workSettingHitCount);
        }
        return available;
    }

    /**
     * Limits are counted against the run's active campaign. Queued jobs are summed over both
     * values of the boolean flag passed to getCountOfJobsByCampaign, so neither kind is left out
     * of the worker's total.
     */
    private boolean isAvailableForCampaign(String workerId, Run run, Question question) {
        boolean available;
        Long campaignId = run.getActiveCampaign().getId();
        BaseWorkerStatistics stats = workerService.getSimpleWorkerStatistics(campaignId, null, workerId);
        int campaignHitCount = getCampaignHitCount(run.getRunType(), campaignId, run.isSandboxInd());
        int countOfJobs = assignmentForHitJobService.getCountOfJobsByCampaign(campaignId, false, workerId) + assignmentForHitJobService
            .getCountOfJobsByCampaign(campaignId, true, workerId);
        if (stats == null) {
            available = checkAvailability(question, countOfJobs, campaignHitCount);
        } else {
            available = checkAvailability(question, stats.getTotalHits() + countOfJobs, campaignHitCount);
        }
        return available;
    }

    /**
     * Run scope uses the run's submission size as the total for percent limits. Worker statistics
     * are looked up by run UUID rather than campaign.
     */
    private boolean isAvailableForRun(String workerId, Run run, Question question) {
        int countOfJobs = assignmentForHitJobService.getCountOfJobsByRun(run.getId(), workerId);
        BaseWorkerStatistics stats = workerService.getSimpleWorkerStatistics(null, run.getUuid(), workerId);
        boolean available;
        if (stats == null) {
            available = checkAvailability(question, countOfJobs, run.getSubmissionSize());
        } else {
            available = checkAvailability(question, stats.getTotalHits() + countOfJobs, run.getSubmissionSize());
        }
        return available;
    }

    /**
     * Tasks measure compares the absolute count strictly below the limit. Percents computes a
     * float share: tasks 3 of 20 with limit 20 gives 15 < 20, true; tasks 4 gives 20, not below
     * 20, false. Because the division is in float, totalTasks 0 yields Infinity or NaN, and either
     * comparison is false. Any other measure always allows.
     */
    private boolean checkAvailability(Question question, int tasks, int totalTasks) {
        switch (question.getLimitNumberAssignmentsMeasure()) {
            case Tasks:
                return tasks < question.getLimitNumberAssignments();
            case Percents:
                return 100f * tasks / totalTasks < question.getLimitNumberAssignments();
            default:
                return true;
        }
    }

    /**
     * Reloads the hit by id so its run and question are read inside this transaction. A missing
     * endpoint task leaves hit type price and crowd unset rather than failing.
     */
    @Override
    @Transactional(readOnly = true)
    public RunDTO createRunDtoForHitAndTask(AwsHit hit, String endpointTaskId) {
        RunDTO runDTO = new RunDTO();
        EndpointTask endpointTask = endpointTaskService.getByNativeId(endpointTaskId);
        hit = hitService.getById(hit.getId());
        Run run = hit.getRun();
        if (endpointTask != null) {
            double hitTypePrice = run.getRunHitTypePrice(endpointTask.getNativeTypeId());
            runDTO.setHitTypePrice(hitTypePrice);
            runDTO.setCrowd(endpointTask.getCrowd());
        }
        runDTO.setDueDate(run.getDueDate());
        RunDescription runDescription = run.getDescription();

        // A null qualification-training flag on the description counts as false.
        runDTO.setQualificationTraining(BooleanUtils.isTrue(runDescription.isQualificationTraining()));

        Question q = run.getQuestion();
        // The flags are set on the question entity itself, which is then placed in the DTO, so
        // consumers read qualification training and moderation from the question.
        q.setQualificationTraining(runDTO.isQualificationTraining());
        // Hibernate.initialize loads these lazy associations now, while the session is open, so
        // code reading the DTO after the transaction can still reach them.
        Hibernate.initialize(q.getQualificationRequirements());
        Hibernate.initialize(q.getQualificationPreset());
        Set<QuestionRuleMap> questionRuleMaps = q.getQuestionRuleMaps();
        Hibernate.initialize(questionRuleMaps);
        for (QuestionRuleMap questionRuleMap : questionRuleMaps) {
            Hibernate.initialize(questionRuleMap.getBusinessRule());
        }
        q.setModeration(run.getActiveCampaign().isModeration());
        runDTO.setQuestion(q);
        // Touching each answer's text forces its lazy data to load for the same reason.
        q.getAnswers().forEach(Answer::getAnswer);
        runDTO.setQuestionUUID(q.getUuid());
        runDTO.setTemplateUUID(getTemplateUUID(q));
        // The template UUID is the hit template when the question is available, else the
        // availability template.
        runDTO.setQuestionAvailable(isQuestionAvailable(q));
        runDTO.setAvailabilityTemplateUUID(q.getAvailabilityTemplate() != null ? q.getAvailabilityTemplate().getUuid() : null);
        WorkSetting workSetting = q.getWorkSetting();
        if (workSetting != null) {
            Long workSettingId = workSetting.getId();
            runDTO.setWorkSettingId(workSettingId);
            // The use case hit count query is wrapped in a supplier from LazyInvocationUtils
            // instead of being run here. The lambda captures run and workSettingId for the later
            // call.
            Supplier<Integer> supplier =
                LazyInvocationUtils.invokeLazilyWithMemoization(() -> getUseCaseHitCount(run.getRunType(), workSettingId, run.isSandboxInd()));
            runDTO.setWorkSettingHitCountSupplier(supplier);
        }
        Hibernate.initialize(q.getAnswers());
        Hibernate.initialize(q.getFaqItems());
        Hibernate.initialize(q.getInstructionItems());
        Hibernate.initialize(q.getRestrictedCountries());
        runDTO.setHitId(hit.getId());
        runDTO.setHitUUID(hit.getUuid());
        runDTO.setAssigmnetCount(hit.getAssigmentCount());
        runDTO.setSubject(runDescription.getSubject());
        BonusStrategy bonusStrategy = run.getBonusStrategy();
        BonusStrategyDTO bonusStrategyDTO = new BonusStrategyDTO();
        // Without a bonus strategy on the run, the DTO's bonus strategy is left unset.
        if (bonusStrategy != null) {
            bonusStrategyDTO.setName(bonusStrategy.getName());
            bonusStrategyDTO.setTitle(bonusStrategy.getTitle());
            bonusStrategyDTO.setTemplate(bonusStrategy.getTemplate().getContent());
            runDTO.setBonusStrategy(bonusStrategyDTO);
        }
        runDTO.setRunType(run.getRunType().name());
        runDTO.setRunId(run.getId());
        runDTO.setRunUUID(run.getUuid());
        runDTO.setRunStep(run.getStepIdentity());
        runDTO.setRunHitCount(run.getSubmissionSize());
        runDTO.setSandboxInd(run.isSandboxInd());
        runDTO.setStatus(run.getStatus());
        runDTO.setOnlineLearningEGID(getOnlineLearningEGID(run));
        Campaign campaign = run.getCampaign();
        if (campaign != null) {
            runDTO.setCampaignId(campaign.getId());
            String campaignUUID = campaign.getUuid();
            String activeCampaignUUID = run.getActiveCampaign().getUuid();
            // Step mappings are keyed by both the run's campaign UUID and the active campaign
            // UUID. Run gold mapping and gold mapping start equal, and only gold mapping may be
            // replaced below.
            runDTO.setMapping(runDescription.getStepMapping(campaignUUID, activeCampaignUUID));
            runDTO.setRunGoldMapping(runDescription.getStepGoldMapping(campaignUUID, activeCampaignUUID));
            runDTO.setGoldMapping(runDescription.getStepGoldMapping(campaignUUID, activeCampaignUUID));
            // A null step identity means step 1. useGoldBacket becomes false when the flag is null
            // and stays unset when the step has no additional data.
            Integer step = run.getStepIdentity() != null ? run.getStepIdentity() : 1;
            AdditionalDataDescr addData = runDescription.getAddData(step);
            if (addData != null) {
                Boolean useGoldBucket = addData.isUseGoldBucket();
                runDTO.setUseGoldBacket(useGoldBucket != null ? useGoldBucket : false);
            }
            // When the step has no gold mapping (null or empty), it falls back to the campaign's
            // own gold mapping JSON, keyed by campaign UUID.
            if (runDTO.getGoldMapping() == null || runDTO.getGoldMapping().isEmpty()) {
                Map<String, String> goldMapping = JsonUtil.makeCampaignMappingFromJson(campaignUUID, campaign.getGoldMapping());
                runDTO.setGoldMapping(goldMapping);
            }
            Supplier<Integer> supplier =
                LazyInvocationUtils.invokeLazilyWithMemoization(() -> getCampaignHitCount(run.getRunType(), campaign.getId(), run.isSandboxInd()));
            runDTO.setCampaignHitCountSupplier(supplier);
        }
        // Parent run ids are appended in the order campaignService returns them.
        List<Run> runs = campaignService.getParentRuns(run);
        for (Run r : runs) {
            runDTO.addParentRunId(r.getId());
        }
        runDTO.setQualification(run.isQualification());
        Hibernate.initialize(runDescription.getWorkforce());
        runDTO.setWorkforce(runDescription.getWorkforce());

        // Composite runs read their step description from the root run, which is this run when it
        // is the root, otherwise the run loaded by root UUID. The description is picked by the
        // active campaign's UUID.
        if (run.isComposite()) {
            Run rootRun = run.isRootRun() ? run : runService.getByUUID(run.getRootRunUUID());
            StepDescription stepDescription = rootRun.getDescription().getStepDescription(run.getActiveCampaign().getUuid());
            Boolean suggestedTagsForTask = automationService.getSuggestedTagsForTask(run, stepDescription);
            runDTO.setShowSuggestedTags(suggestedTagsForTask);
        }

        return runDTO;
    }

    /**
     * Returns null when the active campaign has no automation config.
     */
    private String getOnlineLearningEGID(Run run) {
        if (run.getActiveCampaign().getAutomationConfig() == null) {
            return null;
        }
        return run.getActiveCampaign().getAutomationConfig().getOnlineLearningEGID();
    }

    private int getCampaignHitCount(RunTypeEnum runType, Long campaignId, boolean sandbox) {
        return campaignService.getCountHitForCampaign(campaignId, false, runType, sandbox);
    }

    /**
     * The statistics map is keyed by work setting id, and the entry for the requested id supplies
     * the hit count.
     */
    private int getUseCaseHitCount(RunTypeEnum runType, Long useCaseId, boolean sandbox) {
        Map<Long, CampaignStatisticsDTO> hitCountIndex = campaignService.getCountHitForWorkSetting(useCaseId, false, runType, sandbox);
        return hitCountIndex.get(useCaseId).getHitCount().intValue();
    }

    /**
     * A question without an adjudication rule is never available. With a rule and a blank
     * availability expression it always is. Otherwise the parser matches the expression against
     * the current time.
     */
    private boolean isQuestionAvailable(Question q) {
        if (q.getAdjudicationRule() == null) {
            return false;
        }
        if (StringUtils.isNotBlank(q.getAvailabilityExpression())) {
            return availabilityExpressionParser.match(q.getAvailabilityExpression(), Calendar.getInstance());
        } else {
            return true;
        }
    }

    /**
     * Returns null for a null question, or for an unavailable question that has no availability
     * template.
     */
    private String getTemplateUUID(Question q) {
        if (q != null) {
            if (isQuestionAvailable(q)) {
                return q.getHitTemplate().getUuid();
            } else if (q.getAvailabilityTemplate() != null) {
                return q.getAvailabilityTemplate().getUuid();
            }
        }
        return null;
    }

    /**
     * Each history record stores its data as a JSON array of name/value objects, parsed with Gson.
     * It becomes one map per record, in the order hitService returns them. A repeated name within
     * a record keeps its last value.
     */
    @Override
    public List<Map<String, String>> getDataItemHistory(Long itemId) {
        List<Map<String, String>> history = new ArrayList<>();
        List<HitSubmissionDataItemHistory> hitSubmissionDataItemHistory = hitService.getHitSubmissionDataItemHistory(itemId);
        for (HitSubmissionDataItemHistory itemHistory : hitSubmissionDataItemHistory) {
            HitSubmissionDataItemValue[] values =
                GsonUtils.GSON.fromJson(itemHistory.getData(), HitSubmissionDataItemValue[].class);
            Map<String, String> historyUnit = new HashMap<>();
            for (HitSubmissionDataItemValue value : values) {
                historyUnit.put(value.getName(), value.getValue());
            }
            history.add(historyUnit);
        }
        return history;
    }

    /**
     * Never returns null: an unknown task id is reported through the taskNotFound flag. For a
     * known task only the availability template UUID is set, and it may be null.
     */
    @Override
    public RunDTO createRunDtoForAvailabilityMessage(String taskNativeId) {
        RunDTO res = new RunDTO();
        EndpointTask task = endpointTaskService.getByNativeId(taskNativeId);
        if (task != null) {
            Question question = task.getRun().getQuestion();
            String templateUuid = question.getAvailabilityTemplate() != null ?
                    question.getAvailabilityTemplate().getUuid() : null;
            res.setAvailabilityTemplateUUID(templateUuid);
        } else {
            res.setTaskNotFound(true);
        }
        return res;
    }
}
