/*
 * Decides what happens to one bot record after its web-harvest task returns: it is either
 * postponed, retried on the same step, written to the stream state, or moved in memory to the next
 * stateless step and resubmitted. handleSuccess runs the work on a named thread. handle chooses a
 * branch from two facts: whether the output or its export result is absent, and whether the
 * current step has a campaign map. Each branch returns whether the record's execution has
 * finished, and only then is the record removed from the monitor, so resubmitted records stay
 * registered as running. Any throwable from a branch goes to the failure handler.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionAnswerItemDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionItemDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.executor.WebHarvestTaskOutput;
import com.zallero.crowdcontrol.webharvest.plugin.export.ExportPluginResult;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.analytics.IBotRecordExecutionAttemptService;
import com.dorsadex.service.machine.data.BotRecordContextPreparationService;
import com.dorsadex.service.stream.StatelessCompositeRuleExecutor;
import com.dorsadex.service.stream.StatelessExecutorContext;
import com.dorsadex.service.stream.StatelessStateUpdateService;
import com.dorsadex.utils.thread.NamedThreadTemplate;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BotRecordProcessingSuccessHandler {

    private static final Logger logger = LoggerFactory.getLogger(BotRecordProcessingSuccessHandler.class);

    @Autowired
    private BotRecordExecutionMonitor monitor;
    @Autowired
    private StatelessCompositeRuleExecutor ruleExecutor;
    @Autowired
    private BotRecordContextPreparationService contextPreparationService;
    @Autowired
    private BotRecordExecutionService recordExecutionService;
    @Autowired
    private ICampaignMapService campaignMapService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private StatelessStateUpdateService streamStateUpdateService;
    @Autowired
    private BotRecordProcessingFailureHandler failureHandler;

    @Autowired
    private IBotRecordExecutionAttemptService attemptRegistrationService;

    /**
     * The thread name carries both ids for log tracing; for run 7 and hit 42 it is
     * "bot-results-run-7-hit-42".
     */
    public void handleSuccess(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result) {
        String threadName = "bot-results-run-" + executionCtx.getOriginalRunId() + "-hit-" + executionCtx.getOriginalHitId();
        NamedThreadTemplate.executeWithNamedThread(threadName, () -> handle(executionCtx, result));
    }

    /**
     * If a branch throws, the monitor is not touched here and the failure handler takes over; the
     * returned flag then still holds the value it had before the throw.
     */
    private boolean handle(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result) {
        boolean recordExecutionFinished = true;
        // A current step without a campaign map DTO has no following step to check, so its results
        // go straight to the stream state.
        boolean singleTask = executionCtx.getCurrentStepDto().getCampaignMapDto() == null;
        try {
            // The order of checks matters: a null result is tested first so that
            // getExportPluginResult is never called on null, and a missing export result means the
            // task was postponed rather than completed.
            if (result == null) {
                recordExecutionFinished = handleAbsentExportPlugin(executionCtx);
            } else if (result.getExportPluginResult() == null) {
                recordExecutionFinished = handleReleasePlugin(executionCtx, result);
            } else if (singleTask) {
                // The converted answers are stored on the context before the state update receives
                // it.
                copyDataFromOutputToContext(result, executionCtx);
                recordExecutionFinished = handleWritingRecordsResults(executionCtx, result);
            } else {
                // Here the copy is required, because isNextStepStateless feeds the context's
                // output data into the stream context as input for the rule executor.
                copyDataFromOutputToContext(result, executionCtx);
                recordExecutionFinished = handleStepTransition(executionCtx, result);
            }
            if (recordExecutionFinished) {
                monitor.removeRunningRecord(executionCtx);
            }
        } catch (Throwable e) {
            failureHandler.handleFailure(executionCtx, e);
        }
        return recordExecutionFinished;
    }

    /**
     * With no output at all, a step that is streamed or a sub-end resubmits the same context and
     * returns false, so the record stays in the monitor; any other step only registers an
     * execution attempt and lets the record finish.
     */
    private boolean handleAbsentExportPlugin(BotRecordExecutionContext executionCtx) {
        Long hitId = executionCtx.getOriginalHitId();
        Long stepId = executionCtx.getCurrentStepId();
        CampaignMap currentStep = campaignMapService.getById(stepId);
        boolean recordExecutionFinished = true;
        if (currentStep.isStreamedOrSubEnd()) {
            recordExecutionService.submitMonitoredRecordToExecutor(executionCtx);
            recordExecutionFinished = false;
            logger.debug("Scheduled re-execution of hit {} on step {} because of absent export", hitId, stepId);
        } else {
            attemptRegistrationService.registerExecutionAttempt(executionCtx, false);
        }
        return recordExecutionFinished;
    }

    /**
     * Moves the hit's minimum execution date to the release date from the output, registers an
     * attempt and returns true, so the record leaves the monitor until that date.
     */
    private boolean handleReleasePlugin(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result) {
        Long hitId = executionCtx.getOriginalHitId();
        Long stepId = executionCtx.getCurrentStepId();
        Date releaseDate = result.getReleaseDate();
        hitService.updateMinimumExecutionDate(hitId, releaseDate);
        attemptRegistrationService.registerExecutionAttempt(executionCtx, false);
        Object[] logParams = {hitId, executionCtx.getRunDto().getUuid(), stepId, releaseDate};
        logger.debug("HIT {} (run {}, step {}) execution was postponed until {}", logParams);
        return true;
    }

    /**
     * The stream state update's boolean is used directly as the finished flag.
     */
    private boolean handleWritingRecordsResults(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result) {
        return streamStateUpdateService.updateStreamState(executionCtx, result);
    }

    /**
     * When the next step is stateless, the record moves on in memory and stays running. Otherwise
     * its results are written to the stream state, and the record finishes unless that update
     * reports it as still running.
     */
    private boolean handleStepTransition(BotRecordExecutionContext executionCtx, WebHarvestTaskOutput result) {
        Long hitId = executionCtx.getOriginalHitId();
        StatelessExecutorContext streamCtx = createStreamContext(executionCtx);
        // The stop watch only measures the streamline check for the trace log.
        StopWatch sw = StopWatch.createStarted();
        boolean streamline = isNextStepStateless(executionCtx, streamCtx);
        logger.trace("Streamline check for hit {} took {}", hitId, sw);
        // When streamlined, the record stays running; otherwise this default is replaced by the
        // state update's answer.
        boolean recordExecutionFinished = !streamline;
        if (streamline) {
            processRecordInsideStreamline(executionCtx, streamCtx);
        } else {
            recordExecutionFinished = handleWritingRecordsResults(executionCtx, result);
        }
        return recordExecutionFinished;
    }

    /**
     * The rules run only when the current step is stateless. The stream context is filled with
     * this record's output, hit id and split flag, the composite rule executor is run on it, and
     * the step id the context holds afterwards is checked for statelessness. A stateful current
     * step returns false without touching the stream context. The filled stream context is reused
     * by processRecordInsideStreamline.
     */
    private boolean isNextStepStateless(BotRecordExecutionContext executionCtx, StatelessExecutorContext streamCtx) {
        boolean isStatelessStep = campaignMapService.isStateless(executionCtx.getCurrentStepId());
        if (isStatelessStep) {
            streamCtx.setInputData(executionCtx.getOutputData());
            AwsHitDto hit = executionCtx.getOriginalHitDto();
            streamCtx.setOriginalHitId(hit.getId());
            streamCtx.setSplitted(hit.isSplitted());
            ruleExecutor.processCompositeCampaign(streamCtx);
            return campaignMapService.isStateless(streamCtx.getCampaignMapId());
        }
        return false;
    }

    /**
     * Seeds the stream context with the current step id and the original run and item ids.
     */
    private StatelessExecutorContext createStreamContext(BotRecordExecutionContext executionCtx) {
        return new StatelessExecutorContext(executionCtx.getCurrentStepId(),
                executionCtx.getOriginalRunId(), executionCtx.getOriginalItemId());
    }

    /**
     * Order matters here: the stream output becomes the new input, the old output is cleared so
     * the next step does not start with the previous step's answers, and the log runs before the
     * step id changes so that it shows both old and new ids. Only then are the step id and its
     * prepared DTO set and the record resubmitted. Any failure is logged and rethrown so that
     * handle's catch passes it to the failure handler.
     */
    private void processRecordInsideStreamline(BotRecordExecutionContext executionCtx, StatelessExecutorContext streamCtx) {
        try {
            executionCtx.setInputData(streamCtx.getOutputData());
            executionCtx.setOutputData(null);
            logger.debug("Transitioned hit {} inside streamline from step {} to {}", executionCtx.getOriginalHitId(), executionCtx.getCurrentStepId(), streamCtx.getCampaignMapId());
            executionCtx.setCurrentStepId(streamCtx.getCampaignMapId());
            CampaignDto campaignDto = contextPreparationService.prepareCampaignDto(streamCtx.getCampaignMapId());
            executionCtx.setCurrentStepDto(campaignDto);
            recordExecutionService.submitMonitoredRecordToExecutor(executionCtx);
        } catch (Throwable e) {
            logger.error("Failed to transfer hit {} inside streamline", executionCtx.getOriginalHitId(), e.getMessage());
            throw e;
        }
    }


    /**
     * A null output leaves the context's output data unchanged.
     */
    private void copyDataFromOutputToContext(WebHarvestTaskOutput output, BotRecordExecutionContext context) {
        if (output != null) {
            Map<String, String> outputData = convertOutput(output);
            context.setOutputData(outputData);
        }
    }

    /**
     * Flattens the export result into item key to value, taking the first answer item's form input
     * value for each question item. For example, questions with items title→["A"] and price→["9"]
     * give {title=A, price=9}. The LinkedHashMap keeps question and item order. A key repeated in
     * a later question overwrites the earlier value. An item with an empty answer list makes
     * get(0) throw, which ends in the failure handler.
     */
    private Map<String, String> convertOutput(WebHarvestTaskOutput output) {
        ExportPluginResult exportPluginResult = output.getExportPluginResult();
        if (exportPluginResult == null) {
            return Collections.emptyMap();
        } else {
            Map<String, String> res = new LinkedHashMap<>();
            List<AwsHitQuestionDto> questions = exportPluginResult.getQuestions();
            for (AwsHitQuestionDto question : questions) {
                Map<String, AwsHitQuestionItemDto> questionItems = question.getQuestionItems();
                for (Map.Entry<String, AwsHitQuestionItemDto> entry : questionItems.entrySet()) {
                    List<AwsHitQuestionAnswerItemDto> answerItems = entry.getValue().getAnswerItems();
                    String value = answerItems.get(0).getFormInputValue();
                    res.put(entry.getKey(), value);
                }
            }
            return res;
        }
    }

}
