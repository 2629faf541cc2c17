/*
 * Turns failures from HIT review, task assignment, run streaming, bonus granting and HTML
 * rendering into one message each. A pattern constant is filled by MessageFormat, written to the
 * caller's own logger, then stored as an error event through IEventTrackingService. HIT-level
 * events are keyed by hit id or hit uuid, while run-level events are keyed by a run that
 * IRunService finds from a uuid. Where no exception is passed, the stack trace of the current call
 * is recorded as the event details.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.account.model.License;
import com.zallero.mturk.string.utils.StringUtils;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.run.IRunService;

import edu.emory.mathcs.backport.java.util.Collections;

import java.text.MessageFormat;
import java.util.Set;

import org.apache.tika.utils.ExceptionUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventTrackingFacade implements IEventTrackingFacade {

    /**
     * Fixed title for run error events raised by human task streaming.
     */
    public static final String MSG_TASK_STREAMING_FAILED = "Task Streaming Failed";
    /**
     * The patterns below are MessageFormat patterns where {n} is the n-th argument. Long ids use
     * the default locale's number format, so 12345 prints as "12,345" in an English locale. A Set
     * prints through its toString, such as "[a1, a2]".
     */
    public static final String STALE_HIT = "Probably stale HIT {0} data. ";
    public static final String SHOULD_EXIT = "Hit# {0} will be not reviewed because it is not force processing and run status ({1}) is not in processing. ";
    public static final String MULTIPLE_CROWDS = "Found reviewable tasks related to multiple crowds {0} and {1}. ";
    public static final String ASSIGNMENTS_APPROVING_FAILED = "Approving assignments {0} for HIT# {1} failed. ";
    public static final String ASSIGNMENTS_REJECTION_FAILED = "Rejecting assignments ({0}) for HIT# {1} failed, processing aborted. ";
    public static final String ASSIGNMENTS_RETRACTION_FAILED = "Assignments retraction failed for HIT# {0}. ";
    public static final String HIT_DISPOSING_FAILED = "Disposing HIT# {0} failed, processing aborted. ";
    public static final String HIT_RULE_PROCESSING_FAILED = "Rule result processing for HIT #{0} failed. ";
    public static final String HIT_COMPLETING_FAILED = "HIT completing process (forceProcessing = false) failed for HIT# {0}. ";
    public static final String HIT_RULE_PROCESSING_EXCEPTION = "Unexpected exception during executing rule: AwsHit id: {0}, Rule id: {1}. ";
    public static final String HIT_ASSIGNMENT_EXCEPTION = "Unexpected exception on saving worker assignment: Assignment id: {0}, AwsHit id: {1}, WorkerId: {2}. ";
    public static final String TASK_ASSIGNMENT_FAILED = "Assign task# {0} to worker# {1} for HIT# {2} failed. ";
    public static final String BLOCK_WORKERS_FAILED = "Workers blocking failed for HIT# {0} failed. ";
    public static final String BOT_TASK_STREAMING_FAILED = "Failed to process completed Run# {0}. ";
    public static final String HUMAN_TASK_STREAMING_FAILED = "Could not create tasks for Run# {0}. ";
    public static final String GRANT_BONUS_ERROR = "Could not update worker bonus data. Error: {0} ";
    public static final String RENDERING_ERROR = " Error during assignment rendering. {0} {1} ";

    /**
     * An SLF4J pattern, not a MessageFormat one: the two {} receive the formatted message and the
     * stack trace text.
     */
    public static final String LOG_MESSAGE_PATTERN = "{} {}";

    /**
     * Stores the error events; runService is needed only to turn a run uuid into a Run for
     * run-level events.
     */
    private final IEventTrackingService eventTrackingService;
    private final IRunService runService;

    @Autowired
    public EventTrackingFacade(IEventTrackingService eventTrackingService, IRunService runService) {
        this.eventTrackingService = eventTrackingService;
        this.runService = runService;
    }

    @Override
    public void warnShouldExit(AwsHit hit, Run run, Logger log) {
        final String message = MessageFormat.format(SHOULD_EXIT,
                hit.getId(), hit.getProcessingStatus());
        log.warn(message);
        // No exception exists here, so the stack trace at this call is recorded as details,
        // showing the caller's code path.
        eventTrackingService.registerErrorEvent(hit.getId(),
                message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void warnApprovalsFailed(Long hitId, Set<String> failedApprovals, Logger log) {
        // The failed assignment ids fill the first slot and the hit id the second. For example, a
        // set {a1, a2} and hit 7 give "Approving assignments [a1, a2] for HIT# 7 failed. ".
        final String message = MessageFormat.format(ASSIGNMENTS_APPROVING_FAILED,
                failedApprovals, hitId);
        log.warn(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void warnRetractionFailed(Long hitId, Logger log) {
        final String message = MessageFormat.format(ASSIGNMENTS_RETRACTION_FAILED, hitId);
        log.warn(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void warnHitDisposingFailed(Long hitId, Logger log) {
        final String message = MessageFormat.format(HIT_DISPOSING_FAILED, hitId);
        log.warn(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void warnRelatedToMultipleCrowds(EndpointTask endpointTask, License processingLicense, Logger log) {
        // The license uuid fills the first crowd slot and the task's crowd the second. The event
        // is filed under the id of the task's HIT, so the task must carry an AwsHit.
        final String message = MessageFormat.format(
                MULTIPLE_CROWDS, processingLicense.getUuid(), endpointTask.getCrowd());
        log.warn(message);
        eventTrackingService.registerErrorEvent(
                endpointTask.getAwsHit().getId(), message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void errorTaskAssignmentFailed(String hitUuid, String workerId, String assignmentId,
                                          Logger log, Exception e) {
        // Arguments go in as assignment id, worker id, hit uuid, filling the three slots of
        // TASK_ASSIGNMENT_FAILED in that order.
        final String message = MessageFormat.format(TASK_ASSIGNMENT_FAILED,
                assignmentId, workerId, hitUuid);
        log.error(message);
        // Keyed by hit uuid rather than numeric id, with the caught exception's stack trace as
        // details.
        eventTrackingService.registerErrorEvent(hitUuid, message, ExceptionUtils.getStackTrace(e));
    }

    @Override
    public void errorTaskRejectionsFailed(Long hitId, Set<String> failedRejections, Logger log) {
        final String message = MessageFormat.format(
                ASSIGNMENTS_REJECTION_FAILED, failedRejections, hitId);
        // Logged at error level, whereas an approval failure is only a warning.
        log.error(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void errorBlockWorkersFailed(Long hitId, Logger log) {
        final String message = MessageFormat.format(BLOCK_WORKERS_FAILED, hitId);
        log.error(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void errorHitRuleProcessingFailed(Long hitId, Logger log) {
        final String message = MessageFormat.format(HIT_RULE_PROCESSING_FAILED, hitId);
        log.error(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void errorHitCompletingFailed(Long hitId, Logger log) {
        final String message = MessageFormat.format(
                HIT_COMPLETING_FAILED, hitId);
        log.error(message);
        eventTrackingService.registerErrorEvent(hitId, message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void errorMachineRunStreaming(Long runId, Exception e, Logger log) {
        final String message = MessageFormat.format(BOT_TASK_STREAMING_FAILED, runId);
        // Machine runs go through registerRunOperationFailEvent, which receives the exception
        // object itself, keyed by run id.
        log.error(LOG_MESSAGE_PATTERN, message, ExceptionUtils.getStackTrace(e));
        eventTrackingService.registerRunOperationFailEvent(runId, message, e);
    }

    @Override
    public void errorHumanTaskStreaming(String runUUID, Exception e, Logger log) {
        // Resolves the uuid to a Run and requests the campaign association eagerly; the event
        // below is filed by the run's numeric id.
        final Run run = runService.getByUuidEager(runUUID, Collections.singletonList("campaign"));
        final String message = MessageFormat.format(HUMAN_TASK_STREAMING_FAILED, runUUID);
        // The stack trace is computed once and used for both the log line and the event.
        final String stackTrace = ExceptionUtils.getStackTrace(e);
        log.error(LOG_MESSAGE_PATTERN, message, stackTrace);
        eventTrackingService.registerRunErrorEvent(MSG_TASK_STREAMING_FAILED, message, stackTrace, run.getId());
    }

    @Override
    public void errorHitAssignmentException(AwsHit hit, String assignmentId, Exception e, Logger log) {
        final Long hitId = hit.getId();
        // The worker id comes from the hit itself, not from a parameter.
        final String message = MessageFormat.format(
                HIT_ASSIGNMENT_EXCEPTION,
                assignmentId, hitId, hit.getAssignedWorkerId());
        final String stackTrace = ExceptionUtils.getStackTrace(e);
        log.error(LOG_MESSAGE_PATTERN, message, stackTrace);
        eventTrackingService.registerErrorEvent(hitId, message, stackTrace);
    }

    @Override
    public void errorHitRuleProcessingException(Long hitId, Long ruleId, Exception e, Logger log) {
        final String message = MessageFormat.format(
                HIT_RULE_PROCESSING_EXCEPTION, hitId, ruleId);
        final String stackTrace = ExceptionUtils.getStackTrace(e);
        log.error(LOG_MESSAGE_PATTERN, message, stackTrace);
        eventTrackingService.registerErrorEvent(hitId, message, stackTrace);
    }

    @Override
    public void errorNotExpiredHitEmptyAssignments(AwsHit hit, Logger log) {
        // Only the hit id goes into the message; with no exception involved, the current stack
        // trace becomes the details.
        final String message = MessageFormat.format(STALE_HIT, hit.getId());
        log.error(message);
        eventTrackingService.registerErrorEvent(hit.getId(), message, StringUtils.currentStackTraceToString());
    }

    @Override
    public void errorGrantBonus(final String error, Logger log, String runUUID) {
        // The run is looked up by uuid and passed whole to registerRunErrorEvent under a fixed
        // title.
        final Run run = runService.getByUUID(runUUID);
        final String message = MessageFormat.format(GRANT_BONUS_ERROR, error);
        log.error(message);
        eventTrackingService.registerRunErrorEvent("Grant Bonus error", message, run);
    }

    @Override
    public void errorHtmlRender(String hitUuid, Logger log, String errorMessage, Exception exception) {
        // Here the roles swap: the caller's errorMessage is logged and stored as the event
        // message. The formatted text carrying exception.getMessage() and its stack trace goes in
        // as the details.
        final String message = MessageFormat.format(
                RENDERING_ERROR, exception.getMessage(), ExceptionUtils.getStackTrace(exception));
        // With the exception as the last argument, SLF4J logs its stack trace along with the
        // message.
        log.error(errorMessage, exception);
        eventTrackingService.registerErrorEvent(hitUuid, errorMessage, message);
    }
}
