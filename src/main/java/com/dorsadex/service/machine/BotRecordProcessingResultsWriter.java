/*
 * Saves the output of one bot task in a single transaction. It writes the exported hit with a new
 * approved assignment, its questions and answers, the run's snapshot settings and header columns,
 * the bot's activity log, and any automation changes. writeResults is the only public entry and
 * calls the private writers in a fixed order: export result, snapshot header, activity log, then
 * the optional automation writer. Each writer reloads the run it needs by id or UUID and saves it
 * itself. The activity log step reads an assignment from the hit's collection, so it runs after
 * the export step has added one.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentAnswerDto;
import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.SnapshotParamsDto;
import com.zallero.crowdcontrol.webharvest.WorkerDto;
import com.zallero.crowdcontrol.webharvest.executor.WebHarvestTaskOutput;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AutomationInfoDto;
import com.zallero.crowdcontrol.webharvest.plugin.export.ExportPluginResult;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExperimentHistory;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationRecommendation;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.model.enums.SnapshotType;
import com.zallero.requester.service.automation.ITableauService;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.file.impl.SnapshotParams;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDayActivity;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.base.Enums;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.common.math.LongMath;
import com.dorsadex.service.properties.AutomationProperties;

import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BotRecordProcessingResultsWriter
{
    private static final Logger logger = LoggerFactory.getLogger(BotRecordProcessingResultsWriter.class);

    @Autowired
    private IHitService hitService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private IWorkerActivityLogService workerActivityLogService;

    @Autowired
    private ITableauService tableauService;

    /**
     * Campaign-map service; here a campaign map is treated as the run's step, whose automated
     * campaign UUID is updated.
     */
    @Autowired
    private ICampaignMapService stepService;

    @Autowired
    private IAutomationConfigService automationConfigService;

    /**
     * Supplies the fallback target quality used when the automation info carries no positive
     * target.
     */
    @Autowired
    private AutomationProperties automationProperties;


    /**
     * Never returns false: every completed call returns true, and any failure in a step propagates
     * as an exception to the caller.
     */
    @PerformanceMetric(value = "BotRecordProcessingResultsWriter.writeResults")
    @Transactional
    public boolean writeResults(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result, WorkerDto workerDto) throws Exception
    {
        // Execution time is turned into whole seconds, rounded down, for the activity log; for
        // example 2999 ms gives 2 and 999 ms gives 0.
        long spentTime = LongMath.divide(executionCtx.getExecutionTimeInMillis(), 1000, RoundingMode.DOWN);
        RunDto runDto = executionCtx.getRunDto();

        ExportPluginResult exportResult = result.getExportPluginResult();
        // Runs first because writeWorkerActivityLog later takes an assignment from the hit, and
        // this step is what adds the bot's new assignment to it.
        writeExportPluginResult(exportResult, workerDto, runDto, executionCtx.getCurrentStepId());

        writeSnapshotHeaderColumns(exportResult, runDto);

        AwsHitAssignmentDto assignmentDto = exportResult.getAssignment();
        Long hitId = assignmentDto.getAwsHit().getId();
        writeWorkerActivityLog(exportResult, workerDto, runDto.getRunId(), spentTime);

        AutomationInfoDto automationInfo = result.getAutomationInfo();
        // Automation results are optional; without them only the hit, snapshot and activity data
        // are written.
        if (automationInfo != null) {
            writeAutomationResults(runDto, automationInfo);
        }

        logger.debug("Hit #{} results were written", hitId);

        return true;
    }

    /**
     * Applies automation feedback in order: retrain count, the step's automated campaign UUID, a
     * one-time estimation snapshot, a possible model switch, then the online-learning EGID.
     */
    private void writeAutomationResults(RunDto runDto, AutomationInfoDto automationInfo) throws Exception
    {
        Long retrainCount = automationInfo.getRetrainRecordsCount();
        Run run = runService.getById(runDto.getRunId());

        // Both the changed flag and a non-null count are required; a changed flag with a null
        // count writes nothing.
        if (automationInfo.isRetrainCountChanged() && retrainCount != null) {
            updateParentRunRetrainCount(runDto, retrainCount);
        }

        CampaignMap step = run.getCampaignMap();
        if (step != null) {
            step.setAutomatedCampaignUuid(automationInfo.getOriginalCampaignUuid());
            stepService.save(step);

            // Only the first non-empty estimation is kept: once the run description holds one,
            // later estimations are ignored.
            if (!automationInfo.getAutomationEstimation().isEmpty()) {
                // save initial automation estimation in the run description
                String automationEstimation = run.getDescription().getAutomationEstimation();
                if (automationEstimation == null) {
                    String json = GsonUtils.GSON.toJson(automationInfo.getAutomationEstimation(),
                            GsonUtils.TYPE_MAP_STRING_LIST_MAP_STRING);
                    run.getDescription().setAutomationEstimation(json);
                    runService.save(run);
                }
            }
        }

        // A model switch is only considered when auto-switching is enabled and a candidate
        // experiment group is supplied.
        if (automationInfo.isModelAutoSwitch() && automationInfo.getNewExperimentGroup() != null) {
            updateAutomationConfig(automationInfo);
        }

        if (automationInfo.getOnlineLearningEGID() != null) {
            AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(
                    automationInfo.getOriginalCampaignUuid());
            automationConfig.setOnlineLearningEGID(automationInfo.getOnlineLearningEGID());
            automationConfigService.saveOrUpdate(automationConfig);
        }
    }

    /**
     * Compares the candidate experiment against the current one and, only on a positive comparison
     * result, makes the candidate the recommended experiment. A target quality above zero counts
     * as automation applied and is used as the precision. Otherwise the configured default is used
     * and the flag is false. For example, 0.9 gives precision 0.9 and true, while 0 gives the
     * default and false.
     */
    private void updateAutomationConfig(AutomationInfoDto automationInfo) throws Exception
    {
        double targetQuality = automationInfo.getTargetQuality();
        boolean isAutomationApplied = targetQuality > 0D;
        Double targetPrecision = isAutomationApplied ? targetQuality : automationProperties.getDefaultTargetQuality();
        int compareResult = tableauService.compareExperiments(
                automationInfo.getNewExperimentGroup(),
                automationInfo.getNewExperimentId(),
                automationInfo.getExperimentGroup(),
                automationInfo.getExperimentId(),
                targetPrecision,
                isAutomationApplied);

        if (compareResult > 0) {
            String originalCampaignUuid = automationInfo.getOriginalCampaignUuid();
            AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(
                    originalCampaignUuid);
            AutomationRecommendation recommendation = automationConfig.getAutomationRecommendation();
            // The recommendation is created on first switch and attached to the config so the
            // later save persists it.
            if (recommendation == null) {
                recommendation = new AutomationRecommendation();
                automationConfig.setAutomationRecommendation(recommendation);
            }

            automationConfig.setModelCode(automationInfo.getModelType());
            automationConfig.setModelVersion(automationInfo.getModelVersion());
            recommendation.setExperimentGroup(automationInfo.getNewExperimentGroup());
            recommendation.setExperimentId(automationInfo.getNewExperimentId());
            // History records the outgoing experiment ids taken from the automation info, so it is
            // unaffected by the recommendation having just been overwritten.
            saveHistory(automationConfig, automationInfo);
            automationConfigService.saveOrUpdate(automationConfig);

            logger.info("Experiment was updated from {}/{} to {}/{}",
                    automationInfo.getExperimentGroup(),
                    automationInfo.getExperimentId(),
                    automationInfo.getNewExperimentGroup(),
                    automationInfo.getNewExperimentId());
        }
    }

    /**
     * Saves the config only when it exists and its stored retrain count differs. For example,
     * stored 5 and new 5 causes no write, while stored null or 4 with new 5 writes 5.
     */
    private void updateParentRunRetrainCount(RunDto runDto, Long retrainCount)
    {
        AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(
                runDto.getAutomationInfo().getOriginalCampaignUuid());
        if (automationConfig != null && !retrainCount.equals(automationConfig.getRetrainCount())) {
            automationConfig.setRetrainCount(retrainCount);
            automationConfigService.saveOrUpdate(automationConfig);
        }
    }

    /**
     * Records the bot's work on this hit as one accepted answer with the reward from the export
     * cost and the time in seconds. It also adds that answer to the bot's day activity. The bot
     * worker is looked up or created from the native worker id.
     */
    private void writeWorkerActivityLog(ExportPluginResult exportResult, WorkerDto workerDto, Long runId, long spentTime)
    {
        AwsHitAssignmentDto assignmentDto = exportResult.getAssignment();
        Run run = runService.getById(runId);
        Long hitId = assignmentDto.getAwsHit().getId();
        Worker worker = workerService.createOrReturnBotWorker(workerDto.getNativeWorkerId());
        AwsHit hit = hitService.getById(hitId);
        // Uses the first assignment in the hit's collection, which is non-empty after
        // writeExportPluginResult added the new one.
        AwsHitAssignment assignment = hit.getAwsHitAssignments().iterator().next();
        WorkerActivityLog activityLog = workerActivityLogService.getOrCreateWorkerActivityLog(run,
                worker.getId(), worker.getNativeWorkerId(), hit, null, assignment);

        activityLog.setReward(exportResult.getCost());
        activityLog.setAnswersAccepted(1);
        activityLog.setSpendTime(spentTime);

        WorkerDayActivity workerDayActivity = workerActivityLogService.getOrCreateWorkerDatyActivityForBot(activityLog);

        // Total answers is set equal to accepted answers, which is 1, and that same count is added
        // to the day total.
        activityLog.setAnswersTotal(activityLog.getAnswersAccepted());
        workerDayActivity.addAnswersTotal(activityLog.getAnswersTotal());

        // Last activity only moves forward: ObjectUtils.max picks the later date and ignores a
        // null on either side.
        Date lastActivityToSet = ObjectUtils.max(activityLog.getSubmitTime(),
                workerDayActivity.getLastActivity());
        workerDayActivity.setLastActivity(lastActivityToSet);
    }

    /**
     * Merges the item keys of every exported question into the run's comma-separated snapshot
     * header, keeping first-seen order. The run is saved only when new columns appear. For
     * example, header "a,b" with keys b and c becomes a, b, c (size 3 > 2, saved), while keys a
     * and b alone save nothing.
     */
    private void writeSnapshotHeaderColumns(ExportPluginResult result, RunDto runDto)
    {
        Set<String> newHeader = new LinkedHashSet<>();
        for (AwsHitQuestionDto question : result.getQuestions()) {
            newHeader.addAll(question.getQuestionItems().keySet());
        }

        Run run = runService.getById(runDto.getRunId());
        String header = run.getRunInfo().getSnapshotHeader();
        // A missing header starts an empty set, so the first result's keys become the whole
        // header.
        Set<String> snapshotHeaderColumns = header == null
                ? new LinkedHashSet<>()
                : Sets.newLinkedHashSet(Splitter.on(',').split(header));

        int oldSize = snapshotHeaderColumns.size();
        snapshotHeaderColumns.addAll(newHeader);
        if (snapshotHeaderColumns.size() > oldSize) {
            run.getRunInfo().setSnapshotHeaderColumns(snapshotHeaderColumns);
            runService.save(run);
        }
    }

    /**
     * Builds the hit's new state from the export result. It stores snapshot settings, marks the
     * hit done, and attaches a new approved assignment, the questions and the answers. The hit is
     * then saved once, and the new children are linked to it before that save.
     */
    private void writeExportPluginResult(ExportPluginResult result, WorkerDto worker, RunDto runDto, Long currentStepId)
    {
        AwsHitAssignmentDto assignmentDto = result.getAssignment();

        writeSnapshotParams(result, runDto);
        // The bot's native id is written into the DTO before createAssignment copies it onto the
        // entity.
        assignmentDto.setWorkerNativeId(worker.getNativeWorkerId());
        AwsHitDto hitDto = assignmentDto.getAwsHit();
        AwsHit hit = hitService.getById(hitDto.getId());

        updateHit(hitDto, hit, currentStepId);

        AwsHitAssignment assignment = createAssignment(assignmentDto);
        assignment.setAwsHit(hit);

        // The assignment is linked in both directions so that saving the hit includes it.
        hit.getAwsHitAssignments().add(assignment);

        createHitQuestions(hit, result.getQuestions());
        createAssignmentAnswers(result, assignment);

        hitService.save(hit);
    }

    /**
     * Adds one approved answer per exported answer to the assignment; a null or empty answer list
     * leaves the assignment without answers.
     */
    private void createAssignmentAnswers(ExportPluginResult result, AwsHitAssignment assignment)
    {
        List<AwsHitAssignmentAnswerDto> answers = result.getAssignmentAnswers();

        if (CollectionUtils.isNotEmpty(answers)) {
            for (AwsHitAssignmentAnswerDto answerDto : answers) {
                AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();
                answer.setFormInputName(answerDto.getFormInputName());
                answer.setFormInputValue(answerDto.getFormInputValue());
                answer.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
                answer.setAwsHitAssignment(assignment);

                assignment.getAwsHitAssignmentAnswers().add(answer);
            }
        }
    }

    /**
     * Creates one approved question per exported question and links it to the hit.
     */
    private void createHitQuestions(AwsHit hit, List<AwsHitQuestionDto> questions)
    {
        for (AwsHitQuestionDto questionDto : questions) {
            AwsHitQuestion question = new AwsHitQuestion();
            question.setRunId(questionDto.getRunId());
            question.setStatus(AwsHitQuestionStatus.APPROVED);
            // NumberUtils.createLong returns null for a null id and throws NumberFormatException
            // for text that is not a number.
            question.setItemId(NumberUtils.createLong(questionDto.getQuestionId()));
            question.setJsonAnswers(questionDto.getJsonAnswers());
            question.setGold(questionDto.getGold());
            // setHit also adds the question to the hit's questions, so saving the hit saves it.
            question.setHit(hit);

            question.updateJsonAnswersFromItems();
        }
    }

    /**
     * Marks the hit finished, storing the completion moment both as epoch millis and as a Date,
     * and records the step it was completed in.
     */
    private void updateHit(AwsHitDto hitDto, AwsHit hit, Long currentStepId)
    {
        hit.setExternalURL(hitDto.getExternalUrl());
        hit.setProcessingStatus(AwsHitProcessingStatusEnum.DONE);
        hit.setLastProcessingTime(System.currentTimeMillis());
        hit.setCompletionDate(new Date());
        hit.setSplitted(hitDto.isSplitted());
        hit.setCurrentStepId(currentStepId);
    }

    /**
     * The assignment is approved immediately, with the approval time set to now, while submit and
     * accept times come from the bot's DTO.
     */
    private AwsHitAssignment createAssignment(AwsHitAssignmentDto assignmentDto)
    {
        AwsHitAssignment assignment = new AwsHitAssignment();
        assignment.setSubmitTime(assignmentDto.getSubmitTime());
        assignment.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
        assignment.setAcceptTime(assignmentDto.getAcceptTime());
        assignment.setAppliedRules(assignmentDto.getAppliedRules());
        assignment.setAssignmentId(assignmentDto.getAssignmentId());
        assignment.setWorkerNativeId(assignmentDto.getWorkerNativeId());
        assignment.setApprovalTime(new Date());

        return assignment;
    }

    /**
     * Stores the export's snapshot settings in the run description, but only when the result
     * carries snapshot params.
     */
    private void writeSnapshotParams(ExportPluginResult result, RunDto runDto)
    {
        if (result.getSnapshotParams() != null) {
            SnapshotType snapshotType = null;

            if (StringUtils.isNotBlank(result.getSnapshotType())) {
                // The type name is upper-cased before lookup; a name matching no SnapshotType
                // constant falls back to CSV, and a blank name leaves the stored type unchanged.
                snapshotType = Enums.getIfPresent(SnapshotType.class, result.getSnapshotType().toUpperCase()).or(SnapshotType.CSV);
            }

            SnapshotParams params = convertToParams(result.getSnapshotParams());
            String paramsJson = GsonUtils.GSON.toJson(params);
            // The run is loaded here by UUID, whereas the other writers load it by id.
            Run run = runService.getByUUID(runDto.getUuid());
            run.getDescription().setSnapshotParams(paramsJson);

            if (snapshotType != null) {
                run.getDescription().setSnapshotType(snapshotType);
            }

            runService.save(run);
        }
    }

    /**
     * Copies the column case, data-only flag, export columns and include-original-data flag into
     * the type that is serialized into the run description.
     */
    private SnapshotParams convertToParams(SnapshotParamsDto dto)
    {
        SnapshotParams params = new SnapshotParams();

        params.setColumnNameCase(dto.getColumnNameCase());
        params.setDataOnly(dto.isDataOnly());
        params.setExportColumns(dto.getExportColumns());
        params.setIncludeOriginalData(dto.isIncludeOriginalData());

        return params;
    }

    /**
     * Appends the experiment being replaced to the config's history, timestamped now. It is
     * skipped when no previous experiment is known.
     */
    private void saveHistory(AutomationConfig automationConfig, AutomationInfoDto automationInfo)
    {
        if (notFirstExperiment(automationInfo)) {
            ExperimentHistory history = new ExperimentHistory(new Date(),
                    automationInfo.getExperimentId(),
                    automationInfo.getExperimentGroup());
            automationConfig.getExperimentHistories().add(history);
        }
    }

    /**
     * A previous experiment counts as known only when both its id and group are non-null.
     */
    private boolean notFirstExperiment(AutomationInfoDto automationInfo)
    {
        return automationInfo.getExperimentId() != null && automationInfo.getExperimentGroup() != null;
    }

}
