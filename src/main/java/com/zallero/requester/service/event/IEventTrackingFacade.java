package com.zallero.requester.service.event;

import com.zallero.account.model.License;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;

import java.util.Set;

import org.slf4j.Logger;

/**
 * Declares warn-level and error-level reporting calls for failures around hits, runs, tasks,
 * crowds and bonuses. Every method takes the caller's SLF4J Logger and returns nothing, so callers
 * get no result to act on. Parameter order differs between methods. For example,
 * errorTaskAssignmentFailed takes the logger before the exception, while errorMachineRunStreaming
 * takes it after. errorGrantBonus and errorHtmlRender put the logger before a message or rule
 * type.
 */
public interface IEventTrackingFacade {

    void warnShouldExit(AwsHit hit, Run run, Logger logger);

    void warnApprovalsFailed(Long hitId, Set<String> failedApprovals, Logger logger);

    void warnRetractionFailed(Long hitId, Logger logger);

    void warnHitDisposingFailed(Long hitId, Logger logger);

    void errorTaskAssignmentFailed(String amtRequesterUserId, String taskUuid, String error, Logger logger, Exception e);

    void warnRelatedToMultipleCrowds(EndpointTask task, License license, Logger logger);

    void errorTaskRejectionsFailed(Long hitId, Set<String> failedRejections, Logger logger);

    void errorBlockWorkersFailed(Long hitId, Logger logger);

    void errorHitRuleProcessingFailed(Long hitId, Logger logger);

    void errorHitCompletingFailed(Long hitId, Logger logger);

    void errorMachineRunStreaming(Long runId, Exception e, Logger logger);

    void errorHumanTaskStreaming(String endpointTaskUuid, Exception ex, Logger logger);

    void errorHitAssignmentException(AwsHit hit, String taskUuid, Exception e, Logger logger);

    void errorHitRuleProcessingException(Long hitId, Long machineRunId, Exception e, Logger logger);

    void errorNotExpiredHitEmptyAssignments(AwsHit hit, Logger logger);

    void errorGrantBonus(String assignmentId, Logger logger, String message);

    void errorHtmlRender(String hitUuid, Logger logger, String ruleType, Exception ex);

}
