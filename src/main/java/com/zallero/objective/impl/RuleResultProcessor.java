/*
 * Turns the result of business-rule evaluation on one hit, held in a RuleContext, into saved and
 * outbound effects. These are retracting workers, approving and rejecting assignments on the task
 * endpoint, blocking workers, paying bonuses, changing qualifications, and then completing,
 * extending, reviewing or disposing the hit. processRuleResults runs these steps in a fixed order
 * and returns false when a retraction was handled or an approval, rejection, block, completion or
 * disposal step reports failure. processForcedRuleResults reprocesses a hit without approvals,
 * rejections, blocks or bonuses. Both then recompute answer correctness from gold, majority and
 * worker-fitness data and refresh the hit's questions and worker statistics, with the RuleContext
 * as the state the private helpers read and rewrite.
 */
package com.zallero.objective.impl;

import com.zallero.account.model.License;
import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.objective.AssignmentToQuestionConverter;
import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.IQualificationManagementService;
import com.zallero.objective.IQuestionAnswerConfidenceService;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.IRuleResultProcessor;
import com.zallero.objective.common.SharedData;
import com.zallero.objective.enums.AssignmentStreamingType;
import com.zallero.objective.model.BonusRuleContext;
import com.zallero.objective.model.RuleAssigmentContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleQuestionContext;
import com.zallero.objective.model.RuleStatisticHelper;
import com.zallero.objective.model.StatisticsAssignmentContext;
import com.zallero.objective.model.worker.fitness.AssignmentResult;
import com.zallero.objective.model.worker.fitness.FieldAnswerResult;
import com.zallero.objective.model.worker.fitness.WorkerFitnessInfo;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.objective.util.WorkerActivityUtils;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunInfo;
import com.zallero.requester.model.RunWorkerStatistics;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentRetractionStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.event.IRuleResultProcessorTraceable;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IRunWorkerStatisticsService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerMessageService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.service.worker.IWorkerStatsPostProcessor;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityContainerDTO;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDayActivity;
import com.zallero.worker.model.WorkerMessage;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.worker.model.WorkerQualificationSourceInfo;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.zallero.worker.model.enums.WorkerQualificationSourceType;
import com.zallero.dorsadex.repository.task.ITaskAssignmentRepository;
import com.zallero.dorsadex.worker.fitness.IWorkerFitnessService;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service whose fields are all injected collaborators, so every piece of per-hit state
 * travels in the RuleContext passed to each method.
 */
@Service
public class RuleResultProcessor implements IRuleResultProcessor {

    private final static Logger logger = LoggerFactory.getLogger(RuleResultProcessor.class);
    @Autowired
    private TemplateProcessor templateProcessor;
    @Autowired
    private IRuleExecutor ruleExecutor;
    @Autowired
    private IQualificationService qualificationService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IHitApplicationService hitApplicationService;
    @Autowired
    private IHitTemplateContentService hitTemplateContentService;
    /**
     * Used here to save assignment status and retraction changes in bulk.
     */
    @Autowired
    private ITaskAssignmentRepository awsHitAssignmentRepository;
    @Autowired
    private IWorkerService workerService;
    @Autowired
    private IWorkerMessageService workerMessageService;
    @Autowired
    private ILicenseService licenseService;
    /**
     * Carries every call that leaves this process: approving, rejecting, blocking, bonuses,
     * awards, disposal and recreation of endpoint tasks; its approve and reject calls report
     * success per assignment id, which this class turns into sets of failed ids.
     */
    @Autowired
    private IMultipleEndpointStreamingService multipleEndpointStreamingService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IRunWorkerStatisticsService runWorkerStatisticsService;
    /**
     * grantQualifications records here the UUID of each qualification it creates for a worker who
     * did not hold it yet.
     */
    @Autowired
    private SharedData sharedData;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private IHitDataItemService hitDataItemService;
    @Autowired
    private IQualificationManagementService qualificationManagementService;
    @Autowired
    private IWorkerActivityLogService workerActivityLogService;
    @Autowired
    private IQuestionAnswerConfidenceService questionAnswerConfidenceService;
    @Autowired
    private ITaskAssignmentService taskAssignmentService;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    private IWorkerFitnessService workerFitnessService;
    /**
     * processRuleResults passes each success or failure flag through this bean's predicates before
     * deciding to stop, so whether a step aborts depends on what these predicates return for that
     * flag.
     */
    @Autowired
    private IRuleResultProcessorTraceable ruleResultProcessorTraceable;
    /**
     * Reports each aborting failure in processRuleResults with the hit id and, for approvals and
     * rejections, the failed assignment ids.
     */
    @Autowired
    private IEventTrackingFacade eventTrackingFacade;

    /**
     * Applies qualification changes for live and removed assignments alike, then the context-level
     * score deltas keyed by worker and qualification; that second path is skipped when the map is
     * empty, which avoids a sync call with an empty bean list.
     */
    private void processQualifications(RuleContext ruleContext) {
        List<RuleAssigmentContext> assigments = new ArrayList<RuleAssigmentContext>();
        assigments.addAll(ruleContext.getAssignments());
        assigments.addAll(ruleContext.getRemovedAssignments());
        processQualificationsForAssignments(assigments);
        if (!ruleContext.getModifiedQualifications().isEmpty()) {
            changeQualification(ruleContext.getModifiedQualifications(), createQualifiactionSourceInfo(ruleContext));
        }
    }

    /**
     * An assignment context is touched only when it has at least one granted, revoked or modified
     * qualification, and its changes are applied in the order modify, grant, revoke; the same
     * routine serves retracted assignment contexts.
     */
    private void processQualificationsForAssignments(Collection<RuleAssigmentContext> assigments) {
        for (RuleAssigmentContext rac : assigments) {
            if ((!rac.getGrantedQualifications().isEmpty())
                    || (!rac.getRevokedQualifications().isEmpty())
                    || (!rac.getModifiedQualifications().isEmpty())) {
                changeQualification(rac);
                grantQualifications(rac);
                revokeQualifications(rac);
            }
        }
    }

    /**
     * Training path: only qualifications and the worker activity log are updated, with no
     * approval, rejection or hit status change; the empty map gives updateWorkerActivityLogRecord
     * no per-assignment activity.
     */
    @Override
    public void processRuleResultsForTraining(RuleContext ruleContext) {
        processQualifications(ruleContext);
        hitApplicationService.updateWorkerActivityLogRecord(ruleContext, new HashMap<String, WorkerActivityContainerDTO>());
    }

    @Override
    public boolean processRuleResults(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> assignmentActivityMap) {
        AwsHit hit = ruleContext.getHit();
        Long hitId = hit.getId();
        EndpointTask endpointTask = hit.getEndpointTask();
        // A hit without an endpoint task logs an empty native id and a null status instead of
        // failing.
        String nativeId = (endpointTask != null) ? endpointTask.getNativeId() : "";
        EndpointTaskStatusEnum nativeStatus = (endpointTask != null) ? endpointTask.getStatus() : null;
        logger.trace("Rule post processing for hit ({} , {}) started, current processing status {}, endpoint task status {} ",
                hitId, nativeId, hit.getProcessingStatus(), nativeStatus);

        // True when this hit had assignments selected for retraction, in either phase, whether or
        // not their approval succeeded; the rest of the pipeline is then not run for this call.
        boolean retractionPerformed = processRetractedAssignments(ruleContext);
        if (ruleResultProcessorTraceable.isRetractionPerformed(retractionPerformed)) {
            eventTrackingFacade.warnRetractionFailed(hitId, logger);
            return false;
        }

        Run run = ruleContext.getRun();
        sendWorkerNotification(ruleContext);
        AwsHitProcessingStatusEnum prevStatus = hit.getProcessingStatus();
        // Must precede the counts below: an expired hit has its rejections cleared and every
        // assignment, removed ones included, moved to approved, with extension and reviewing
        // turned off.
        processExpiredHit(ruleContext, prevStatus);

        int approved = ruleContext.getApproved().size();
        int rejected = ruleContext.getRejected().size();
        logger.debug("Assignment results for hit ({} , {}), approved {}, rejected {} ", hitId, nativeId, approved, rejected);

        // Sanity check that only logs: when neither extending nor reviewing, every live and
        // removed assignment should be approved or rejected. Example: 3 assignments plus 1 removed
        // with 2 approved and 1 rejected logs an error, yet processing continues.
        if (!ruleContext.isExtendHit() && !ruleContext.isReviewing() && ((approved + rejected) != (ruleContext.getAssignments().size() + ruleContext
                .getRemovedAssignments().size()))) {
            logger.error("Something wrong with rule, HIT {}, approved + rejected != total assignment ", hitId);
        }
        boolean isSandbox = ruleContext.isSandboxInd();
        // Held as an array so the two values fill the two placeholders of the trace messages
        // below.
        Object[] hitLogParams = {hitId, nativeId};
        // 1. Process approved assignments.
        logger.trace("Approving assignments for hit ({} , {}) ", hitLogParams);
        // Only assignments that can still be approved are sent, each with feedback rendered from
        // the accept template where required; the result maps assignment id to success.
        Map<String, Boolean> approvalResults = multipleEndpointStreamingService.approveAssignments(getApproveFeedbackMap(ruleContext), isSandbox);
        Set<String> failedApprovals = filterFailedResults(approvalResults);
        if (ruleResultProcessorTraceable.isFailedApprovalsNotEmpty(failedApprovals)) {
            eventTrackingFacade.warnApprovalsFailed(hitId, failedApprovals, logger);
            // Assignments whose approval failed are flagged for synchronization, and the method
            // returns before any rejection is sent.
            multipleEndpointStreamingService.markInconsistentAssignmentsAsNeedSync(hit, failedApprovals);
            return false;
        }
        // 2. Process rejected assignments.
        logger.trace("Rejecting assignments for hit ({} , {}) ", hitLogParams);
        // Rejections go out only after every approval succeeded; the reject template also sees the
        // count of approved answers per assignment.
        Map<String, Boolean> rejectionResults = multipleEndpointStreamingService.rejectAssignments(getRejectFeedbackMap(ruleContext, ruleContext.getRejected()),
                isSandbox);
        Set<String> failedRejections = filterFailedResults(rejectionResults);
        if (ruleResultProcessorTraceable.isFailedRejectionsNotEmpty(failedRejections)) {
            eventTrackingFacade.errorTaskRejectionsFailed(hitId, failedRejections, logger);
            multipleEndpointStreamingService.markInconsistentAssignmentsAsNeedSync(hit, failedRejections);
            return false;
        }
        // 3. Process reviewing assignments.
        if (!ruleContext.getReviewingAssignments().isEmpty()) {
            // Reviewing assignments are only marked locally and saved in bulk; nothing is sent to
            // the endpoint for them.
            for (AwsHitAssignment assignment : ruleContext.getReviewingAssignments()) {
                assignment.setStatus(AwsHitAssignmentProcessingStatus.REVIEWING);
            }
            awsHitAssignmentRepository.saveOrUpdate(ruleContext.getReviewingAssignments());
        }

        // 4. Processed blocked workers.
        if (!multipleEndpointStreamingService.blockWorkers(getWorkerReasonMapToBlock(ruleContext), isSandbox)) {
            // One boolean covers every worker in the block map, and a failure stops the pipeline
            // before bonuses and qualifications are processed.
            eventTrackingFacade.errorBlockWorkersFailed(hitId, logger);
            return false;
        }
        logger.trace("Granting bonuses and qualification processing for hit ({} , {}) ", hitLogParams);
        // A failed bonus does not stop the pipeline; giveBonus only stops paying the remaining
        // assignments.
        giveBonus(ruleContext);
        processQualifications(ruleContext);
        hitApplicationService.updateWorkerActivityLogRecord(ruleContext, assignmentActivityMap);
        // True means the hit was already disposed or force-ended while the rule asked to extend or
        // review it; such a hit may already have been marked DONE inside completeHitIfReady.
        boolean hasCompletionErrors = completeHitIfReady(ruleContext, false);
        if (ruleResultProcessorTraceable.isHitCompletedWithErrors(hasCompletionErrors)) {
            eventTrackingFacade.errorHitCompletingFailed(hitId, logger);
            return false;
        }
        // Fitness statistics are updated only when the context carries worker-fitness data.
        if (ruleContext.getWorkerFitnessInfo() != null) {
            workerFitnessService.updateStatistics(ruleContext.getHit(), ruleContext.isExtendHit());
        }
        if (ruleContext.isReviewing()) {
            logger.trace("Changing status to REVIEWING for hit ({} , {}) ", hitLogParams);
            // Reviewing does not dispose the hit; execution continues into answer reprocessing
            // below.
            hitApplicationService.reviewingHIT(hit, run.getQuestion(), ruleContext.isSandboxInd());
        } else if (ruleContext.isExtendHit()) {
            logger.trace("Extending hit ({} , {}) ", hitLogParams);
            // Extension returns straight away, so answers, questions, worker stats, SQC results
            // and moderation restarts are left untouched for this call.
            hitApplicationService.extendHIT(hit, ruleContext.getExtendHitCount(), ruleContext.getExtendHitTime());
            return true;
        } else {
            // An undisposed hit is disposed on the endpoint and marked DONE; an already disposed
            // one is being reprocessed and only needs its majority statistics refreshed and its
            // status set to DONE.
            if (!hit.isDisposed()) {
                logger.trace("Disposing hit ({} , {}) ", hitLogParams);
                boolean disposed = disposeHIT(ruleContext);
                if (ruleResultProcessorTraceable.isHitDisposeFailed(disposed)) {
                    eventTrackingFacade.warnHitDisposingFailed(hitId, logger);
                    return false;
                }
            } else {
                logger.trace("Closing reprocessed hit ({} , {}) ", hitLogParams);
                closeReprocessedHit(ruleContext);
            }
        }
        // Recomputes correctness from gold, majority and fitness with forced reprocessing off, so
        // a newly determined gold question may be created and stored gold answers are not
        // rechecked.
        reprocessAnswers(ruleContext, false);
        logger.trace("Updating AwsHitQuestion for hit ({} , {}) ", hitLogParams);
        updateHitQuestion(ruleContext);
        List<AwsHitQuestion> hitQuestions = ruleContext.getHitQuestions();
        if (CollectionUtils.isNotEmpty(hitQuestions)) {
            // The post-processor applies the standard activity-log update for each assignment;
            // worker stats are updated only when the context holds hit questions.
            IWorkerStatsPostProcessor logProcessor = new IWorkerStatsPostProcessor() {
                @Override
                public void updateWorkerStats(WorkerActivityLog wal, WorkerDayActivity wda, AwsHitAssignment assignment) {
                    WorkerActivityUtils.updateWorkerActivityLog(wal, wda, assignment);
                }
            };
            hitApplicationService.updateWorkerMajorityStats(ruleContext, assignmentActivityMap);
            hitApplicationService.postProcessWorkerStats(ruleContext, logProcessor, assignmentActivityMap);
        }
        // SQC handling runs after the questions are updated and may revoke custom qualifications
        // from workers with too many consecutive failures.
        if (ruleContext.isUseSqcRule()) {
            processSqcResults(ruleContext);
        }

        // Reached for every outcome except extension; the method acts only if the hit ended up
        // DONE.
        restartHitsForModeration(hit, run);

        logger.trace("Rule post processing for hit ({} , {}), previous processing status {}", hitId, nativeId, hit.getProcessingStatus());

        logger.trace("Rule post processing for hit ({} , {}) finished", hit.getId(), nativeId);
        return true;
    }

    /**
     * Keeps the keys whose value is false. Example: {A1=true, A2=false} gives {A2}; an empty map
     * gives an empty set.
     */
    private Set<String> filterFailedResults(Map<String, Boolean> operationResults) {
        Set<String> res = new HashSet<>();
        for (Entry<String, Boolean> resultEntry : operationResults.entrySet()) {
            if (!resultEntry.getValue()) {
                res.add(resultEntry.getKey());
            }
        }
        return res;
    }

    /**
     * Lets the SQC context inspect every assignment of the hit, then revokes every custom
     * qualification the question currently requires from each worker whose consecutive failure
     * count reaches the SQC_FAILED_COUNT property. Example: with the property at 3, a worker with
     * 3 consecutive failures loses them and one with 2 keeps them. The property must be present as
     * an Integer, since it is cast and unboxed.
     */
    private void processSqcResults(RuleContext ruleContext) {
        ruleContext.getRuleSqcContext().inspectAllHitAssignments(ruleContext);
        Set<QualificationRequirement> actualQualificationRequirements = ruleContext.getRun().getQuestion()
                .getActualQualificationRequirements(QualificationTypeEnum.CUSTOM, true);
        // Collected once as UUIDs so the same set can be added to each failing worker's revoked
        // set.
        Set<String> qualificationForRevoke = new HashSet<String>(actualQualificationRequirements.size());
        for (QualificationRequirement qual : actualQualificationRequirements) {
            qualificationForRevoke.add(qual.getQualification().getUuid());
        }
        for (RuleAssigmentContext rac : ruleContext.getAssignments()) {
            int continuousFailedCount = ruleContext.getRuleSqcContext().getContinuousFailedCount(rac);
            if (continuousFailedCount >= (Integer) ruleContext.getProperties().get("SQC_FAILED_COUNT")) {
                logger.debug("Rule post processing for hit {} , rewoke qualification for worker ", ruleContext.getHit().getId(),
                        rac.getNativeWorkerId());
                // revokeQualifications reads the context's revoked set, so the UUIDs are added
                // there first; UUIDs already in that set are revoked again as well.
                rac.getRevokedQualifications().addAll(qualificationForRevoke);
                revokeQualifications(rac);
            }
        }
    }

    /**
     * Reprocessing path that skips approvals, rejections, blocking, bonuses, notifications, expiry
     * handling and qualification processing for non-retracted assignments. Unlike
     * processRuleResults it tests the retraction flag directly, without the traceable predicates,
     * and returns false when any retraction was handled.
     */
    @Override
    public boolean processForcedRuleResults(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> assignmentActivityMap) {
        AwsHit hit = ruleContext.getHit();
        EndpointTask endpointTask = hit.getEndpointTask();
        boolean retractionPerformed = processRetractedAssignments(ruleContext);
        if (retractionPerformed) {
            return false;
        }
        // 1. Process retracted HITS.
        Run run = ruleContext.getRun();
        // Applies only to a DONE hit with retracted assignments, in a run that is not completed,
        // whose rule asks for extension; the hit goes back to SUBMITTED with a fresh endpoint task
        // sized by the extend count and the question's frame height.
        if (hit.hasRetractedAssignments() && hit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE && run.getStatus() != RunStatusEnum.COMPLETED
                && ruleContext.isExtendHit()) {
            int extendCount = ruleContext.getExtendHitCount();
            // Just recreate endpoint task instead of hit extension.
            Long frameHeight = run.getQuestion().getFrameHeight();
            EndpointTask resultTask = multipleEndpointStreamingService.recreateEndpointTask(endpointTask, frameHeight, extendCount);
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.SUBMITTED);
            hit.setEndpointTask(resultTask);
            return true;
        }
        // 2. Update statistics.
        hitApplicationService.updateWorkerActivityLogRecord(ruleContext, assignmentActivityMap);
        // True means a closed hit was asked to be extended or reviewed; with forcing on, doneHit
        // and the question update run even for a FORCE_ENDED hit, though doneHit leaves that
        // status alone. The method still reports success and skips answer reprocessing.
        if (completeHitIfReady(ruleContext, true)) {
            return true;
        }

        // 3. Reprocess answers
        reprocessAnswers(ruleContext, true);

        // 4. Update answers.
        updateHitQuestion(ruleContext);
        List<AwsHitQuestion> hitQuestions = ruleContext.getHitQuestions();

        if (CollectionUtils.isNotEmpty(hitQuestions)) {
            hitApplicationService.updateWorkerMajorityStats(ruleContext, assignmentActivityMap);
            IWorkerStatsPostProcessor logProcessor = new IWorkerStatsPostProcessor() {
                @Override
                public void updateWorkerStats(WorkerActivityLog wal, WorkerDayActivity wda, AwsHitAssignment assignment) {
                    WorkerActivityUtils.updateWorkerActivityLog(wal, wda, assignment);
                }
            };
            hitApplicationService.postProcessWorkerStats(ruleContext, logProcessor, assignmentActivityMap);
        }
        return true;
    }

    /**
     * Two phases. First, assignments of workers the rule retracted are approved with empty
     * feedback, marked retracted and have their qualification changes applied. Then run worker
     * statistics are recomputed and saved, and the earlier assignments of round-retracted workers
     * are retracted. Either phase finding assignments of this hit makes the result true.
     */
    private boolean processRetractedAssignments(RuleContext ruleContext) {
        boolean retractPerformedForCurrentAssignments = false;
        Set<RuleAssigmentContext> retractedAssignmentContexts = getRetractedAssignmentContexts(ruleContext, null);
        if (!retractedAssignmentContexts.isEmpty()) {
            Set<AwsHitAssignment> retractedAssignments = new HashSet<>();
            for (RuleAssigmentContext context : retractedAssignmentContexts) {
                retractedAssignments.add(context.getAssignment());
            }
            // True here: once every approval succeeds, these workers are also retracted at run
            // level.
            retractWorkerAssignments(ruleContext, retractedAssignments, true);
            processQualificationsForAssignments(retractedAssignmentContexts);
            retractPerformedForCurrentAssignments = true;
        }
        Map<String, RunWorkerStatistics> runWorkerStatistics = processRunWorkerStatistics(ruleContext);
        if (processRetractRound(ruleContext, runWorkerStatistics)) {
            retractPerformedForCurrentAssignments = true;
        }
        return retractPerformedForCurrentAssignments;
    }

    /**
     * Gathers the last retracted assignment ids from each round-retracted worker's statistics,
     * across the whole run, and retracts them through the assignment service. Only those that
     * belong to this hit's live or removed assignments are approved and marked here, and only they
     * make the method return true; workers without statistics contribute nothing.
     */
    private boolean processRetractRound(RuleContext ruleContext, Map<String, RunWorkerStatistics> runWorkerStatistics) {
        Set<String> roundRetractedWorkers = ruleContext.getRetractedWorkersForRound();
        Set<String> retractedAssignmentIds = new HashSet<>();
        for (String nativeWorkerId : roundRetractedWorkers) {
            RunWorkerStatistics runWorkerStats = runWorkerStatistics.get(nativeWorkerId);
            if (runWorkerStats != null) {
                retractedAssignmentIds.addAll(runWorkerStats.getLastRetractedAssignments());
            }
        }
        if (!retractedAssignmentIds.isEmpty()) {
            // Ids are reloaded through the assignment service, so only assignments it finds are
            // passed to retraction.
            List<AwsHitAssignment> assignments = taskAssignmentService.findByAssignmentIds(retractedAssignmentIds);
            Set<String> assignmentIds = new HashSet<>();
            for (AwsHitAssignment assignment : assignments) {
                assignmentIds.add(assignment.getAssignmentId());
            }
            taskAssignmentService.retractWorkersAssignments(assignmentIds);
            Set<RuleAssigmentContext> currentRetractedAssignmentContexts = getRetractedAssignmentContexts(ruleContext, retractedAssignmentIds);
            Set<AwsHitAssignment> currentAssignments = new HashSet<>();
            for (RuleAssigmentContext assigmentContext : currentRetractedAssignmentContexts) {
                currentAssignments.add(assigmentContext.getAssignment());
            }
            // False here: the run-level worker retraction is not repeated for this round.
            retractWorkerAssignments(ruleContext, currentAssignments, false);
            if (!currentRetractedAssignmentContexts.isEmpty()) {
                processQualificationsForAssignments(currentRetractedAssignmentContexts);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads statistics for the context's workers, appends the current assignment id for each
     * worker with a rule-retracted assignment, and increments the retracted-round count for each
     * worker retracted for the round, creating missing records. Every record in the map is saved,
     * including loaded ones left unchanged. Each worker id in either collection is expected to
     * have an assignment context in this rule context.
     */
    private Map<String, RunWorkerStatistics> processRunWorkerStatistics(RuleContext ruleContext) {
        Run run = ruleContext.getRun();
        Long runId = run.getId();
        Set<String> nativeWorkerIds = ruleContext.getNativeWorkerIds();
        Map<String, RunWorkerStatistics> runWorkerStatisticsMap = getRunWorkerStatisticsMap(runId, nativeWorkerIds);
        Map<String, String> retractedWorkerAssignments = ruleContext.getRetractedWorkerAssignments();
        for (String nativeWorkerId : retractedWorkerAssignments.keySet()) {
            RuleAssigmentContext assignmentContext = ruleContext.getAssignmentContext(nativeWorkerId);
            RunWorkerStatistics runWorkerStatistics = runWorkerStatisticsMap.get(nativeWorkerId);
            if (runWorkerStatistics == null) {
                runWorkerStatistics = new RunWorkerStatistics(run, assignmentContext.getWorker());
                runWorkerStatisticsMap.put(nativeWorkerId, runWorkerStatistics);
            }
            runWorkerStatistics.addRetractedAssignment(assignmentContext.getAssignment().getAssignmentId());
        }
        Set<String> retractedWorkersForRound = ruleContext.getRetractedWorkersForRound();
        for (String nativeWorkerId : retractedWorkersForRound) {
            RunWorkerStatistics runWorkerStatistics = runWorkerStatisticsMap.get(nativeWorkerId);
            if (runWorkerStatistics == null) {
                RuleAssigmentContext assignmentContext = ruleContext.getAssignmentContext(nativeWorkerId);
                runWorkerStatistics = new RunWorkerStatistics(run, assignmentContext.getWorker());
                runWorkerStatisticsMap.put(nativeWorkerId, runWorkerStatistics);
            }
            runWorkerStatistics.increaseRoundsRetracted();
        }
        for (RunWorkerStatistics runWorkerStatistics : runWorkerStatisticsMap.values()) {
            runWorkerStatisticsService.save(runWorkerStatistics);
        }
        return runWorkerStatisticsMap;
    }

    /**
     * Order matters: gold answers get their correct values first, then the majority pass resets
     * every non-gold answer to incorrect before matching, then forced gold checks run, and fitness
     * results come last so they can turn an answer correct after the majority pass.
     */
    @Override
    public void reprocessAnswers(RuleContext ruleContext, boolean forceReprocessing) {
        processCalculatedGoldAnswers(ruleContext, forceReprocessing);
        processMajorityAnswers(ruleContext);
        if (forceReprocessing) {
            markCorrectnessOfAnswersToGolds(ruleContext);
        }
        processWorkerFitnessAnswers(ruleContext);
    }

    /**
     * Gets map having key as native worker id and value as corresponding run
     * worker statistic entity.
     */
    private Map<String, RunWorkerStatistics> getRunWorkerStatisticsMap(Long runId, Set<String> nativeWorkerIds) {
        // The id set is passed as an array; each returned record is keyed by its worker's native
        // id, so a later record for the same worker replaces an earlier one.
        List<RunWorkerStatistics> runWorkerStatistics = runWorkerStatisticsService.findByRunAndWorkers(runId,
                nativeWorkerIds.toArray(new String[] {}));
        Map<String, RunWorkerStatistics> result = new HashMap<String, RunWorkerStatistics>();
        for (RunWorkerStatistics runWorkerStats : runWorkerStatistics) {
            result.put(runWorkerStats.getWorker().getNativeWorkerId(), runWorkerStats);
        }
        return result;
    }

    /**
     * Only gold answers whose correctness is still null are evaluated, so answers already judged
     * keep their value; multi-value submissions are split into atoms before comparison with the
     * stored correct value.
     */
    private void markCorrectnessOfAnswersToGolds(RuleContext ruleContext) {
        List<RuleAssigmentContext> assignmentContexts = ruleContext.getAssignments();
        for (RuleAssigmentContext ruleAssigmentContext : assignmentContexts) {
            AwsHitAssignment assignment = ruleAssigmentContext.getAssignment();
            List<AwsHitAssignmentAnswer> answers = assignment.getAnswersToCheck();
            for (AwsHitAssignmentAnswer answer : answers) {
                if (BooleanUtils.isTrue(answer.getGold()) && answer.getCorrect() == null) {
                    String inputName = answer.getFormInputName();
                    String inputValue = answer.getFormInputValue();
                    String correctInputValue = answer.getCorrectInputValue();
                    List<String> separatedValuesList = splitInputValue(ruleContext, inputName, inputValue);

                    boolean correct = RuleStatisticHelper.compareAnswer(separatedValuesList, correctInputValue, inputName,
                            ruleContext);
                    answer.setCorrect(correct);
                }
            }
        }
    }

    /**
     * Multi-value fields are split on the field's delimiter and other fields become a one-element
     * list. Example: with delimiter ',' the value 'a,b' gives [a, b]; Guava's splitter keeps empty
     * pieces, so 'a,,b' gives [a, '', b].
     */
    private List<String> splitInputValue(RuleContext ruleContext, String inputName, String inputValue) {
        List<String> separatedValuesList;
        if (AnswersUtil.isMultiValueAnswer(inputName, ruleContext.getQuestion())) {
            String separator = AnswersUtil.getMultivalueAnswerDelimeter(inputName, ruleContext);
            Iterable<String> separatedValues = Splitter.on(separator).split(inputValue);
            separatedValuesList = Lists.newArrayList(separatedValues);
        } else {
            separatedValuesList = Lists.newArrayList(inputValue);
        }
        return separatedValuesList;
    }

    /**
     * Non-gold answers are first all set to incorrect, so with no majority every one of them stays
     * incorrect. For a field with a majority value, the answer takes that value as its correct
     * value and is marked correct if the field's comparator finds a match; for multi-value fields
     * any atom of the answer matching any atom of the majority is enough. Example: majority 'a|b'
     * and answer 'c|b', split on '|', is correct because of 'b'. Fields missing from the majority
     * map stay false.
     */
    private void processMajorityAnswers(RuleContext ruleContext) {
        List<RuleAssigmentContext> assignmentContexts = ruleContext.getAssignments();
        markNonGoldCheckableAnswersAsNotCorrect(assignmentContexts);
        Set<String> majority = ruleContext.majorityWithSqc();
        if (CollectionUtils.isEmpty(majority)) {
            return;
        }
        Map<String, String> majorityMap = AnswersUtil.convertMajorityToValueMap(majority);

        for (RuleAssigmentContext ruleAssigmentContext : assignmentContexts) {
            AwsHitAssignment assignment = ruleAssigmentContext.getAssignment();
            for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
                String inputName = answer.getFormInputName();
                String inputValue = answer.getFormInputValue();
                String majorityValue = majorityMap.get(inputName);
                if (majorityValue != null && BooleanUtils.isNotTrue(answer.getGold())) {
                    boolean foundInMajority = false;
                    answer.setCorrectInputValue(majorityValue);
                    IAnswerComparator answerComparator = ruleContext.getAnswerComparator(inputName);
                    IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(inputName, ruleContext.getQuestion());
                    if (AnswersUtil.isMultiValueAnswer(inputName, ruleContext.getQuestion())) {
                        String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(inputName, ruleContext);
                        String[] majorityValues = AnswerUtils.splitAnswer(spliter, majorityValue, delimeter);
                        for (String atomMajorityValue : majorityValues) {
                            String[] inputValues = AnswerUtils.splitAnswer(spliter, inputValue, delimeter);
                            for (String atomInputFieldValue : inputValues) {
                                // A compare result of 0 means equal under the field's comparator;
                                // the break here and the check below end both loops on the first
                                // match.
                                if (answerComparator.compare(inputName, atomMajorityValue, atomInputFieldValue) == 0) {
                                    answer.setCorrect(true);
                                    foundInMajority = true;
                                    break;
                                }
                            }
                            if (foundInMajority) {
                                break;
                            }
                        }
                    } else {
                        if (answerComparator.compare(inputName, majorityValue, inputValue) == 0) {
                            answer.setCorrect(true);
                            foundInMajority = true;
                        }
                    }

                    if (!foundInMajority) {
                        answer.setCorrect(false);
                    }
                }
            }
        }
    }

    /**
     * Acts only in production mode with the AQL reached. Each answer whose field result reaches
     * the target AQL is marked correct, with its own value as the correct value; answers without a
     * matching result, or below target, keep what earlier passes set.
     */
    private void processWorkerFitnessAnswers(RuleContext ruleContext) {
        WorkerFitnessInfo wfi = ruleContext.getWorkerFitnessInfo();
        logger.info("processWorkerFitnessAnswers, fwi = " + wfi);
        if (wfi == null) {
            return;
        }
        if (wfi.isProductionMode() && wfi.isAqlReached()) {
            for (RuleAssigmentContext ruleAssigmentContext : ruleContext.getAssignments()) {
                AwsHitAssignment assignment = ruleAssigmentContext.getAssignment();
                AssignmentResult wfiAssignment = wfi.getAssignment(assignment.getAssignmentId());
                logger.info("processWorkerFitnessAnswers, assignment = " + assignment);
                if (wfiAssignment != null) {
                    for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
                        FieldAnswerResult wfiAnswer = wfiAssignment.getFieldByItemIdAndAnswerCode(answer.getDataItemId(), answer.getAnswerCode());
                        logger.info("processWorkerFitnessAnswers, answer = " + answer);
                        logger.info("processWorkerFitnessAnswers, wfiAnswer = " + wfiAnswer);
                        if (wfiAnswer != null) {
                            if (wfiAnswer.isAqlReached(wfi.getTargetAql())) {
                                answer.setCorrect(true);
                                answer.setCorrectInputValue(answer.getFormInputValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gold answers keep their state; a null or false gold flag counts as non-gold.
     */
    private void markNonGoldCheckableAnswersAsNotCorrect(List<RuleAssigmentContext> assignmentContexts) {
        for (RuleAssigmentContext ruleAssigmentContext : assignmentContexts) {
            AwsHitAssignment assignment = ruleAssigmentContext.getAssignment();
            List<AwsHitAssignmentAnswer> answers = assignment.getAnswersToCheck();
            for (AwsHitAssignmentAnswer awsHitAssignmentAnswer : answers) {
                if (BooleanUtils.isNotTrue(awsHitAssignmentAnswer.getGold())) {
                    awsHitAssignmentAnswer.setCorrect(false);
                }
            }
        }
    }

    /**
     * Retraction approves the assignments with empty feedback. Only when every approval succeeds
     * are they marked RETRACTED, recorded as approved in the activity log and saved, and, with
     * retractRun, the rule's retracted workers are also retracted from the run. One failed
     * approval leaves every assignment in the set unmarked, and the caller is not told.
     */
    private void retractWorkerAssignments(RuleContext ruleContext, Set<AwsHitAssignment> retractedAssignments, boolean retractRun) {
        boolean approved = false;
        // A view of the set with an empty feedback string for each assignment, matching the map
        // shape approveAssignments takes.
        Map<AwsHitAssignment, String> approvedAssignments = Maps.asMap(retractedAssignments, new Function<AwsHitAssignment, String>() {
            @Override
            public String apply(AwsHitAssignment input) {
                return "";
            }
        });
        Map<String, Boolean> approvalResults = multipleEndpointStreamingService.approveAssignments(approvedAssignments, ruleContext.isSandboxInd());

        Set<String> failedApprovals = filterFailedResults(approvalResults);
        if (failedApprovals.isEmpty()) {
            approved = true;
        }
        if (approved) {
            Run run = ruleContext.getRun();
            if (retractRun) {
                runService.retractRunWorker(run.getId(), ruleContext.getRetractedWorkerIds());
            }
            for (AwsHitAssignment assignment : retractedAssignments) {
                assignment.setRetractionStatus(AwsHitAssignmentRetractionStatus.RETRACTED);
                logger.debug("Marked assignment #{} as RETRACTED", assignment.getAssignmentId());
                workerActivityLogService.approveRetractedAssignmentInActivityLog(assignment, run);
            }
            awsHitAssignmentRepository.saveOrUpdate(retractedAssignments);
        }
    }

    /**
     * Selects live and removed assignment contexts whose worker was retracted by the rule, plus,
     * when ids are given, those whose assignment id is listed; a null or empty id set leaves only
     * the worker test.
     */
    private Set<RuleAssigmentContext> getRetractedAssignmentContexts(RuleContext ruleContext, Set<String> specifiedAssignmentIds) {
        Set<RuleAssigmentContext> retractedAssignments = new HashSet<RuleAssigmentContext>();
        Iterable<RuleAssigmentContext> processedAssignments = Iterables.concat(ruleContext.getAssignments(),
                ruleContext.getRemovedAssignments());

        for (RuleAssigmentContext rac : processedAssignments) {
            AwsHitAssignment assignment = rac.getAssignment();
            boolean workerRetractedByRule = ruleContext.getRetractedWorkerIds().contains(assignment.getWorkerNativeId());
            if (workerRetractedByRule || (CollectionUtils.isNotEmpty(specifiedAssignmentIds) && specifiedAssignmentIds.contains(assignment.getAssignmentId()))) {
                retractedAssignments.add(rac);
            }
        }
        return retractedAssignments;
    }

    /**
     * The approved set comes from the context, which expiry handling may have enlarged.
     */
    private Map<AwsHitAssignment, String> getApproveFeedbackMap(RuleContext ruleContext) {
        Set<AwsHitAssignment> approvedAssignments = ruleContext.getApprovedAssignments();
        return getApprovedAssignmentsFeedbackMap(ruleContext, approvedAssignments);
    }

    /**
     * Assignments that can no longer be approved are left out of the map, so they are not sent.
     * Feedback is empty unless the question has an accept template and the assignment asks for
     * feedback; the template sees the assignment and the whole rule context.
     */
    private Map<AwsHitAssignment, String> getApprovedAssignmentsFeedbackMap(RuleContext ruleContext, Set<AwsHitAssignment> approvedAssignments) {
        Map<AwsHitAssignment, String> assignmentFeedbackMap = new HashMap<AwsHitAssignment, String>();
        for (AwsHitAssignment assignment : approvedAssignments) {
            if (assignment.canApprove()) {
                String requesterFeedback = "";
                Template template = ruleContext.getQuestion().getAcceptTemplate();
                if ((template != null) && assignment.isSendFeedback()) {

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("assignment", assignment);
                    map.put("data", ruleContext);
                    requesterFeedback = templateProcessor.process(template, map);
                }
                assignmentFeedbackMap.put(assignment, requesterFeedback);
            }
        }
        return assignmentFeedbackMap;
    }

    /**
     * Mirrors the approval map for rejections and also gives the reject template
     * rightAnswersCount, the number of approved answers of the assignment; for example 2 approved
     * answers give 2.
     */
    private Map<AwsHitAssignment, String> getRejectFeedbackMap(RuleContext ruleContext, Set<AwsHitAssignment> rejectedAssignments) {
        Map<AwsHitAssignment, String> assignmentFeedbackMap = new HashMap<AwsHitAssignment, String>();
        Template template = ruleContext.getQuestion().getRejectTemplate();
        for (AwsHitAssignment assignment : rejectedAssignments) {
            if (assignment.canReject()) {
                String requesterFeedback = "";
                if ((template != null) && assignment.isSendFeedback()) {
                    int count = assignment.getApprovedAnswers().size();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("assignment", assignment);
                    map.put("data", ruleContext);
                    map.put("rightAnswersCount", count);
                    requesterFeedback = templateProcessor.process(template, map);
                }
                assignmentFeedbackMap.put(assignment, requesterFeedback);
            }
        }
        return assignmentFeedbackMap;
    }

    /**
     * Pays each live or removed assignment that has a positive bonus through the endpoint; null
     * and zero bonuses are skipped, and the loop stops at the first failed payment, so later
     * assignments get no bonus in this call.
     */
    private void giveBonus(RuleContext ruleContext) {

        List<RuleAssigmentContext> assigments = new ArrayList<>();
        assigments.addAll(ruleContext.getAssignments());
        assigments.addAll(ruleContext.getRemovedAssignments());
        for (RuleAssigmentContext rac : assigments) {
            if ((rac.getBonus() != null) && (rac.getBonus() > 0)) {
                String assignmentId = rac.getAssignment().getAssignmentId();
                boolean isSandbox = ruleContext.isSandboxInd();
                Run run = ruleContext.getRun();
                String reason = rac.getBonusReason();
                if (!multipleEndpointStreamingService.giveBonus(run, rac.getWorker(), assignmentId, rac.getBonus(), reason, isSandbox)) {
                    return;
                }
            }
        }
    }

    /**
     * Used when the hit was already disposed: worker majority statistics are refreshed before the
     * hit is set to DONE.
     */
    private void closeReprocessedHit(RuleContext ruleContext) {
        hitApplicationService.updateWorkersMajorityStatistics(ruleContext);
        doneReprocessedHit(ruleContext.getHit());
    }

    /**
     * A hit already DONE is left unsaved; unlike doneHit, no completion date is set and a
     * FORCE_ENDED hit is switched to DONE.
     */
    private void doneReprocessedHit(AwsHit hit) {
        if (hit.getProcessingStatus() != AwsHitProcessingStatusEnum.DONE) {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.DONE);
            hit.completeAssignments();
            hitService.saveOrUpdate(hit);
            logger.debug("HIT {} has been reprocessed", hit.getId());
        }
    }

    /**
     * Bonus processing runs only for runs with a bonus strategy.
     */
    @Override
    public void processBonusForCompletedCampaign(Run run) {
        if (run.getBonusStrategy() != null) {
            processBonus(run);
        }
    }

    /**
     * When a DONE hit belongs to a moderation step, finds the hits of the run before the chain of
     * moderation steps that share its data items, and sends each to reviewing once all of their
     * items have DONE hits in this run. It acts only if this hit has assignments or the next step
     * is not moderation as well.
     */
    private void restartHitsForModeration(AwsHit hit, Run run) {

        if (hit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE) {
            if (isModerationStep(run) && ((hit.getAssigmentCount() > 0) || !nextStepIsModeration(run))) {
                Set<Long> prevHits = new HashSet<>();

                Run firstModerationRun = run;
                // Walks back through consecutive moderation steps only when the run has a single
                // parent; a comma in the parent UUID means several parents, and the walk is
                // skipped.
                if ((firstModerationRun.getParentRunUUID() != null) && !firstModerationRun.getParentRunUUID().contains(",")) {
                    while (previousStepIsModeration(firstModerationRun)) {
                        firstModerationRun = runService.getByUUID(firstModerationRun.getParentRunUUID());
                    }
                }

                if (firstModerationRun.getParentRunUUID() != null) {
                    // Each parent run is searched for questions on the same data items as this
                    // hit; the lookup used depends on whether the campaign uses the NEW_WORKFLOW
                    // composite version.
                    for (String prevRunUUID : firstModerationRun.getParentRunUUID().split(",")) {
                        for (Long dataItemId : hit.getAllQuestions()) {
                            Long prevRunId = runService.getIdByUuid(prevRunUUID);
                            List<AwsHitQuestion> prevQuestions;
                            if (run.getCampaign().getCompositeCampaignVersion() != CompositeCampaignVersion.NEW_WORKFLOW) {
                                prevQuestions = hitService.getAwsHitQuestionsForRunAndQuestionId(prevRunId, dataItemId);
                            } else {
                                prevQuestions = hitDataItemService.getRelatedQuestionForRun(prevRunId, dataItemId);
                            }

                            if (!prevQuestions.isEmpty()) {
                                boolean moderated = true;
                                for (AwsHitQuestion prevQuestion : prevQuestions) {
                                    AwsHit prevHit = prevQuestion.getHit();
                                    moderated = true;
                                    // A previous hit is checked only if it is not DONE and not
                                    // collected yet. It counts as moderated when every one of its
                                    // items has questions in the current run and all their hits
                                    // are DONE. Example: items 7 and 8, with item 8's hit still
                                    // SUBMITTED, leaves that hit out.
                                    if (!prevHits.contains(prevHit.getId()) && (prevHit.getProcessingStatus() != AwsHitProcessingStatusEnum.DONE)) {
                                        for (Long nextItemId : prevHit.getAllQuestions()) {
                                            List<AwsHitQuestion> nextQuestions;
                                            if (run.getCampaign().getCompositeCampaignVersion() != CompositeCampaignVersion.NEW_WORKFLOW) {
                                                nextQuestions = hitService.getAwsHitQuestionsForRunAndQuestionId(run.getId(), nextItemId);
                                            } else {
                                                nextQuestions = hitDataItemService.getRelatedQuestionForRun(run.getId(), nextItemId);
                                            }

                                            if (nextQuestions.isEmpty()) {
                                                moderated = false;
                                            } else {
                                                for (AwsHitQuestion nextQuestion : nextQuestions) {

                                                    if (nextQuestion.getHit().getProcessingStatus() != AwsHitProcessingStatusEnum.DONE) {
                                                        moderated = false;
                                                    }
                                                }
                                            }
                                        }
                                        // moderated is reset for each previous hit, so each one is
                                        // judged on its own.
                                        if (moderated) {
                                            prevHits.add(prevHit.getId());
                                        }

                                    }
                                }

                            }
                        }
                    }
                }
                // The set removes duplicates, so each previous hit is sent to reviewing once.
                for (Long prevHit : prevHits) {
                    hitApplicationService.reviewingHIT(prevHit);
                }

            }
        }
    }

    private boolean isModerationStep(Run run) {
        return checkModerationFlag(run.getCampaignMap());
    }

    private boolean nextStepIsModeration(Run run) {
        return siblingStepIsModeration(run, 1);
    }

    private boolean previousStepIsModeration(Run run) {
        return siblingStepIsModeration(run, -1);
    }

    /**
     * Looks for the step at the current index plus the shift among the composite campaign's
     * non-deleted steps. Example: step index 2 with shift -1 checks step 1. A run without a
     * campaign map, or no step at that index, gives false.
     */
    private boolean siblingStepIsModeration(Run run, int shift) {
        boolean result = false;
        if (run.getCampaignMap() != null) {
            Integer nextStepIndex = run.getCampaignMap().getStepIndex() + shift;
            Campaign compositeCampaign = run.getCampaignMap().getParent();
            Iterable<CampaignMap> campaignMaps = compositeCampaign.getNonDeletedCampaignMaps();
            for (CampaignMap campaignMap : campaignMaps) {
                if (nextStepIndex.equals(campaignMap.getStepIndex())) {
                    result = checkModerationFlag(campaignMap);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True only for a non-machine campaign whose question has the moderation flag set to TRUE; any
     * missing link or a null flag gives false.
     */
    private boolean checkModerationFlag(CampaignMap campaignMap) {
        boolean result = false;
        if (campaignMap != null && campaignMap.getCampaign() != null && !campaignMap.getCampaign().isMachine() && campaignMap.getCampaign().getQuestion() != null) {
            result = Boolean.TRUE.equals(campaignMap.getCampaign().getQuestion().getModerationFlag());
        }
        return result;
    }

    /**
     * For each question marked as gold, the approved answer is stored under the identifier with
     * its _toCheck or _tocheck suffix removed, and becomes the correct value of every answer to
     * it. Example: 'color_toCheck' becomes 'color' and 'a._toCheck' becomes 'a.'. A new gold
     * question is created from these only outside forced reprocessing.
     */
    private void processCalculatedGoldAnswers(RuleContext ruleContext, boolean forceReprocessing) {
        // process questions that marked as gold
        Map<String, String> calculatedGoldAnswers = new HashMap<String, String>();
        for (RuleQuestionContext rqc : ruleContext.getAnswers()) {
            if (rqc.isQuestionMarkedAsGold()) {
                String pattern = "(\\.?)(_to[Cc]heck)";
                String id = ((rqc.getIdentifier() != null) ? rqc.getIdentifier() : "").replaceAll(pattern, "$1");
                String answer = rqc.getApprovedAnswer();
                calculatedGoldAnswers.put(id, answer);
                for (AwsHitAssignmentAnswer a : rqc.getAnswers()) {
                    a.setCorrectInputValue(answer);
                }
            }
        }
        if (!calculatedGoldAnswers.isEmpty() && !forceReprocessing) {
            logger.debug("Determine new gold question: {}", calculatedGoldAnswers.size());
            String campaignUuid = ruleContext.getRun().getCampaign().getUuid();
            hitTemplateContentService.createNewGoldQuestion(calculatedGoldAnswers, campaignUuid, ruleContext.isSandboxInd(), false, ruleContext.getHit(), false);
        }
    }

    /**
     * Sends a live assignment's notification only when both subject and body are non-blank and the
     * worker has no message with the same subject and body for this hit, so processing the same
     * hit again does not resend it.
     */
    private void sendWorkerNotification(RuleContext ruleContext) {
        List<RuleAssigmentContext> rac = ruleContext.getAssignments();
        for (RuleAssigmentContext ra : rac) {
            String notificationMessage = ra.getNotificationMessage();
            String notificationSubject = ra.getNotificationSubject();
            if (StringUtils.isNotBlank(notificationMessage) && StringUtils.isNotBlank(notificationSubject)) {
                boolean found = false;
                String hitId = ruleContext.getHit().getUuid();
                String nativeWorkerId = ra.getWorker().getNativeWorkerId();
                List<WorkerMessage> messages = workerMessageService.getByHitIdAndNativeWorkerId(nativeWorkerId, hitId);
                for (WorkerMessage m : messages) {
                    if (m.getSubject().equals(notificationSubject) && m.getMessage().equals(notificationMessage)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    logger.info("Preparing to send worker notification message, getNativeWorkerId: {}, isSandboxInd: {}", nativeWorkerId, ruleContext.isSandboxInd());
                    License license = getLicense(ra);
                    hitApplicationService.sendMessage(notificationSubject, notificationMessage, MessageTypeEnum.COMMUNICATION,
                            Collections.singletonList(nativeWorkerId), license, ruleContext.isSandboxInd(), hitId, null);
                }
            }
        }
    }

    /**
     * An expired hit approves all live and removed assignments, with no rejections, extension or
     * reviewing; the expired flag is not set when the hit was COMPLETING before this call.
     */
    private void processExpiredHit(RuleContext ruleContext, AwsHitProcessingStatusEnum prevStatus) {
        // Handle expired HIT. Approve all assignments, including removed ones.
        Date currentTime = new Date();
        AwsHit hit = ruleContext.getHit();
        if (currentTime.after(hit.getExpirationDate())) {
            ruleContext.getRejected().clear();
            for (RuleAssigmentContext a : ruleContext.getAssignments()) {
                ruleContext.getApproved().add(a.getAssignment());
            }
            for (RuleAssigmentContext a : ruleContext.getRemovedAssignments()) {
                ruleContext.getApproved().add(a.getAssignment());
            }
            ruleContext.setExtendHit(false);
            ruleContext.setReviewing(false);
            if (prevStatus != AwsHitProcessingStatusEnum.COMPLETING) {
                hit.setExpired(true);
                logger.debug("Hit {} marked as expired", hit.getId());
            }
        }
    }

    /**
     * Maps native worker id to block reason, falling back to a fixed message when the rule gave
     * none; a worker listed twice keeps the last reason.
     */
    private Map<String, String> getWorkerReasonMapToBlock(RuleContext ruleContext) {
        Map<String, String> blockedWorkers = new HashMap<>();
        for (RuleAssigmentContext rac : ruleContext.getBlockedWorker()) {
            String workerId = rac.getWorker().getNativeWorkerId();
            String reason;
            if (rac.getBlockReason() != null) {
                reason = rac.getBlockReason();
            } else {
                reason = "Blocked, based on rule execution";
            }
            blockedWorkers.put(workerId, reason);
        }
        return blockedWorkers;
    }

    /**
     * Assigns each modified qualification's score as given, not added to the current one, but only
     * for qualifications the worker already holds in the same sandbox mode; other UUIDs are
     * skipped and the license is not matched. Notifications are disabled only when the
     * SEND_QUALIFICATION_NOTIFICATIONS_TO_WORKER property is Boolean false; a missing or
     * non-Boolean value leaves them enabled.
     */
    @Override
    public void changeQualification(RuleAssigmentContext rac) {
        Object sendQualificationNotification = rac.getParent().getProperty("SEND_QUALIFICATION_NOTIFICATIONS_TO_WORKER");
        Boolean rawNotificationDisabledFlag = sendQualificationNotification instanceof Boolean ? (Boolean) sendQualificationNotification : null;
        boolean notificationDisabledFlag = !BooleanUtils.toBooleanDefaultIfNull(rawNotificationDisabledFlag, true);

        Iterator<String> itKey = rac.getModifiedQualifications().keySet().iterator();
        List<AssignQualificationBean> qualificationBeans = new LinkedList<>();
        boolean sandboxInd = rac.getParent().isSandboxInd();
        while (itKey.hasNext()) {
            String qualificationUUID = itKey.next();
            // Values are cast to Integer, so the map must hold Integer scores.
            Integer score = (Integer) rac.getModifiedQualifications().get(qualificationUUID);
            Worker worker = rac.getWorker();
            for (WorkerQualification wq : worker.getWorkerQualifications()) {
                if (wq.getQualification().getUuid().equals(qualificationUUID) && wq.getSandboxInd().equals(sandboxInd)) {
                    AssignQualificationBean qualificationBean = new AssignQualificationBean(score, wq, worker);
                    qualificationBean.setNotificationDisabled(notificationDisabledFlag);
                    qualificationBeans.add(qualificationBean);
                    break;
                }
            }
        }
        WorkerQualificationSourceInfo sourceInfo = createQualifiactionSourceInfo(rac);
        qualificationManagementService.assignAndSyncQualifications(sourceInfo, qualificationBeans);
    }

    /**
     * For each granted UUID and score, reuses the worker's qualification that matches UUID,
     * sandbox mode and the assignment's license, or creates one linked to the worker and license.
     * The qualification type id is set only when the qualification has an entry for that license.
     * All beans are synced in one call, with the rule context as source.
     */
    private void grantQualifications(RuleAssigmentContext rac) {
        // 1. Grant qualification
        List<AssignQualificationBean> qualificationBeans = new LinkedList<>();

        Map<String, Integer> grantedQualifications = rac.getGrantedQualifications();
        boolean sandboxInd = rac.getParent().isSandboxInd();
        Worker worker = rac.getWorker();
        License license = getLicense(rac);
        for (Entry<String, Integer> grantedQualification : grantedQualifications.entrySet()) {
            boolean exist = false;
            String qualificationUUID = grantedQualification.getKey();
            Integer score = grantedQualification.getValue();
            for (WorkerQualification wq : worker.getWorkerQualifications()) {
                if (wq.getQualification().getUuid().equals(qualificationUUID) && wq.getSandboxInd().equals(sandboxInd)
                        && license.getUuid().equals(wq.getLicense().getUuid())) {
                    AssignQualificationBean qualificationBean = new AssignQualificationBean(score, wq, worker);
                    qualificationBeans.add(qualificationBean);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                WorkerQualification wq = new WorkerQualification();
                wq.setSandboxInd(sandboxInd);
                // The UUID is expected to name a custom qualification, as the result is cast.
                CustomQualification customQualification = (CustomQualification) qualificationService.getByUUID(qualificationUUID);
                wq.setQualification(customQualification);
                Date now = new Date();
                wq.setCreationTime(now);
                wq.setModificationTime(now);
                wq.setWorkerAndLink(worker);
                wq.setLicense(license);
                QualificationLicense qualificationLicense = customQualification.getQualificationLicense(license);
                if (qualificationLicense != null) {
                    wq.setQualificationTypeId(qualificationLicense.getQualificationTypeId(sandboxInd));
                }
                AssignQualificationBean qualificationBean = new AssignQualificationBean(score, wq, worker);
                qualificationBeans.add(qualificationBean);
                sharedData.addFreshWorkerQualification(qualificationUUID);
            }
        }
        WorkerQualificationSourceInfo sourceInfo = createQualifiactionSourceInfo(rac);
        qualificationManagementService.assignAndSyncQualifications(sourceInfo, qualificationBeans);
    }

    /**
     * For each UUID, revokes the first worker qualification matching UUID, sandbox mode and the
     * assignment's license; UUIDs the worker does not hold are ignored.
     */
    private void revokeQualifications(RuleAssigmentContext rac) {
        // 2. Revoke qualification
        boolean isSanbox = rac.getParent().isSandboxInd();
        License license = getLicense(rac);
        for (String qualificationUUID : rac.getRevokedQualifications()) {
            Worker worker = rac.getWorker();
            for (WorkerQualification wq : worker.getWorkerQualifications()) {
                CustomQualification qualification = wq.getQualification();
                if (qualification.getUuid().equals(qualificationUUID) && wq.getSandboxInd().equals(isSanbox)
                        && wq.getLicense().getUuid().equals(license.getUuid())) {
                    qualificationManagementService.revokeAndSyncQualification(wq);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only for a hit that is disposed or FORCE_ENDED while the rule asks to review or
     * extend it; such a hit goes through doneHit and a question update, except a FORCE_ENDED hit
     * outside forced reprocessing. Otherwise questions are updated here only for per-assignment
     * streaming.
     */
    private boolean completeHitIfReady(RuleContext ruleContext, boolean forceReprocessing) {
        boolean isError = false;
        AwsHit hit = ruleContext.getHit();
        boolean closedHit = hit.isDisposed() || (hit.getProcessingStatus() == AwsHitProcessingStatusEnum.FORCE_ENDED);
        if (closedHit && (ruleContext.isReviewing() || ruleContext.isExtendHit())) {
            logger.debug("Error to process HIT {}: extension of closed one", hit.getId());
            if (hit.getProcessingStatus() != AwsHitProcessingStatusEnum.FORCE_ENDED || forceReprocessing) {
                doneHit(hit, ruleContext.getRun());
                updateHitQuestion(ruleContext);
            }
            isError = true;
        } else {
            if (ruleContext.getStreamAssignment() == AssignmentStreamingType.STREAM_BY_ASSIGNMENT) {
                // Handle assignment streaming.
                updateHitQuestion(ruleContext);
            }
        }
        return isError;
    }

    /**
     * No-op for DONE or FORCE_ENDED hits; otherwise sets DONE with the current time, completes the
     * assignments and saves.
     */
    private void doneHit(AwsHit hit, Run run) {
        if (hit.getProcessingStatus() != AwsHitProcessingStatusEnum.DONE && hit.getProcessingStatus() != AwsHitProcessingStatusEnum.FORCE_ENDED) {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.DONE);
            hit.setCompletionDate(new Date());
            hit.completeAssignments();
            hitService.saveOrUpdate(hit);
            Object[] logParams = {hit.getId(), run.getUuid(), run.getSubmissionSize(), run.getCompetedSubmissions()};
            logger.debug("Mark HIT {} as DONE, for run {} total: {} completed {}", logParams);
        }
    }

    /**
     * Reloads the hit's data items into the context, then rebuilds answers. A hit without
     * assignments gets questions without answers. Otherwise, if recalculation is enabled, rework
     * hits and hits that are not split or streamed update the approved question, while split or
     * streamed ones build answers per assignment. It can run more than once per pipeline, since
     * completeHitIfReady may call it too.
     */
    private void updateHitQuestion(RuleContext ruleContext) {
        AwsHit hit = ruleContext.getHit();
        List<HitSubmissionDataItem> dataItems = hitDataItemService.getByHitId(hit.getId());
        ruleContext.setDataItems(dataItems);
        if (hit.getAwsHitAssignments().isEmpty()) {
            AssignmentToQuestionConverter.getInstance().updateQuestionWithoutAnswers(ruleContext);
        } else {
            if (ruleContext.isQuestionReCalculationEnabled()) {
                if (hit.isRework() || !AssignmentStreamingType.isSplitOrStream(ruleContext.getStreamAssignment())) {
                    logger.debug("Update approved question #{}", hit.getId());
                    ruleContext.updateApprovedQuestion();
                } else {
                    ruleContext.createAnswersByAssignments();
                }
            }
        }

        // Mark gold items
        List<AwsHitQuestion> questions = ruleContext.getHitQuestions();
        // A question becomes gold when its data item is marked gold or has the ADDITIONAL source
        // type; gold is not cleared here.
        for (AwsHitQuestion question : questions) {
            if (!question.isGold()) {
                HitSubmissionDataItem hsdi = hitDataItemService.getById(question.getItemId());
                if (hsdi != null && (hsdi.isMarkedGold() || hsdi.getType() == ContentItemSourceEnum.ADDITIONAL)) {
                    question.setGold(true);
                }
            }
        }

        for (AwsHitQuestion question : hit.getAwsHitQuestions()) {
            // While confidence calculation is enabled, the processed assignment set is rebuilt for
            // each question.
            if (preferenceService.isConfidenceCalculationEnable()) {
                Set<AwsHitAssignment> processedAssignments = getProcessedHitAssignments(ruleContext);
                questionAnswerConfidenceService.updateQuestionConfidence(question, ruleContext, processedAssignments);
            }
            question.updateJsonAnswersFromItems();
        }
        updateRunInfoSnapshotHeader(ruleContext.getRun().getRunInfo(), hit.getAwsHitQuestions());
    }

    /**
     * Adds field names, with check suffixes removed, to the run's snapshot header and calls the
     * setter only when columns were added. Example: header {a, b} and names {b, c} give {a, b, c},
     * size 2 to 3, so the setter runs.
     */
    private void updateRunInfoSnapshotHeader(RunInfo runInfo, Collection<AwsHitQuestion> awsHitQuestions) {
        Set<String> newHeader = new HashSet<>();
        for (AwsHitQuestion question : awsHitQuestions) {
            for (String name : question.getAllFieldNames()) {
                newHeader.add(AnswerUtils.removeCheckSuffixes(name));
            }
        }
        Set<String> snapshotHeaderColumns = runInfo.getSnapshotHeaderColumns();
        int oldSize = snapshotHeaderColumns.size();
        snapshotHeaderColumns.addAll(newHeader);
        if (snapshotHeaderColumns.size() > oldSize) {
            runInfo.setSnapshotHeaderColumns(snapshotHeaderColumns);
        }
    }

    /**
     * Live and removed assignments in one set, so an assignment present in both appears once.
     */
    private Set<AwsHitAssignment> getProcessedHitAssignments(RuleContext ruleContext) {
        Set<AwsHitAssignment> processedAssignments = new HashSet<>();
        List<RuleAssigmentContext> assignments = ruleContext.getAssignments();
        for (RuleAssigmentContext assigmentContext : assignments) {
            processedAssignments.add(assigmentContext.getAssignment());
        }
        assignments = ruleContext.getRemovedAssignments();
        for (RuleAssigmentContext assigmentContext : assignments) {
            processedAssignments.add(assigmentContext.getAssignment());
        }
        return processedAssignments;
    }

    /**
     * Reloads the hit by id and gets its endpoint task with status REVIEWABLE; an already DISPOSED
     * task counts as success without an endpoint call, and on success the hit is marked DONE.
     */
    public boolean disposeHIT(RuleContext ruleContext) {
        Long id = ruleContext.getHit().getId();
        logger.debug("Disposing HIT {}", id);
        AwsHit awsHit = hitService.getById(id);
        EndpointTask endpointTask = endpointTaskService.getEndpointTaskForHit(awsHit, EndpointTaskStatusEnum.REVIEWABLE);
        boolean result;
        if (endpointTask.getStatus() == EndpointTaskStatusEnum.DISPOSED) {
            result = true;
        } else {
            boolean sandbox = ruleContext.isSandboxInd();
            result = multipleEndpointStreamingService.disposeEndpointTasks(Collections.singletonList(endpointTask), "dispose", sandbox);
        }
        if (result) {
            doneHit(awsHit, ruleContext.getRun());
        }
        return result;
    }

    /**
     * Counts each worker's assignments across all hits of the run, with approved and rejected
     * counts, and sets accuracy as approved over total; for example 4 assignments with 3 approved
     * give 0.75. The bonus rule fills in each worker's bonus and awards follow in USD. Any
     * exception is logged and swallowed, and awards already sent are not undone here.
     */
    private void processBonus(Run run) {
        try {
            Map<String, StatisticsAssignmentContext> sACM = new HashMap<>();
            List<AwsHit> hits = hitService.getByRunId(run.getId());
            for (AwsHit hit : hits) {
                for (AwsHitAssignment awsHitAssignment : hit.getAwsHitAssignments()) {
                    StatisticsAssignmentContext asContext = sACM.get(awsHitAssignment.getWorkerNativeId());
                    if (asContext == null) {
                        asContext = new StatisticsAssignmentContext();
                        sACM.put(awsHitAssignment.getWorkerNativeId(), asContext);
                    }
                    asContext.setCountHit(asContext.getCountHit() + 1);
                    asContext.getAssignmentIds().add(awsHitAssignment.getAssignmentId());
                    if (awsHitAssignment.getStatus() == AwsHitAssignmentProcessingStatus.APPROVED) {
                        asContext.setCountApproved(asContext.getCountApproved() + 1);
                    }
                    if (awsHitAssignment.getStatus() == AwsHitAssignmentProcessingStatus.REJECTED) {
                        asContext.setCountRejected(asContext.getCountRejected() + 1);
                    }
                }
            }
            List<StatisticsAssignmentContext> assignmentContextList = new ArrayList<>();
            Set<Entry<String, StatisticsAssignmentContext>> assignmentContextSet = sACM.entrySet();
            for (Entry<String, StatisticsAssignmentContext> item : assignmentContextSet) {
                // Each worker gets a fresh context with the totals and the accuracy; the total is
                // at least 1, since a worker enters the map only with an assignment.
                StatisticsAssignmentContext sSC = new StatisticsAssignmentContext();
                Double hitCount = item.getValue().getCountHit().doubleValue();
                Double approvedCount = item.getValue().getCountApproved().doubleValue();
                sSC.setWorkerId(item.getKey());
                sSC.setCountHit(item.getValue().getCountHit());
                sSC.setCountApproved(item.getValue().getCountApproved());
                sSC.setCountRejected(item.getValue().getCountRejected());
                sSC.setAssignmentIds(item.getValue().getAssignmentIds());
                sSC.setAccuracy(approvedCount / hitCount);
                assignmentContextList.add(sSC);
            }
            BonusRuleContext bonusRuleContext = prepareBonusContext(run, assignmentContextList);
            ruleExecutor.executeRules(bonusRuleContext);
            for (StatisticsAssignmentContext item : bonusRuleContext.getStatisticsAssignmentContext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                String workerId = item.getWorkerId();
                // The reason template is rendered with an empty map.
                String reason = templateProcessor.process(run.getBonusStrategy().getTemplate(), map);
                Worker worker = workerService.getByNativeId(workerId);
                if (item.isAllAssignGiveBonus()) {
                    // The bonus is split evenly: 1.5 over 3 assignments pays 0.5 each. Otherwise
                    // the whole bonus goes to the worker's first assignment id.
                    Double amount = item.getBonus() / item.getAssignmentIds().size();
                    for (String assignmentId : item.getAssignmentIds()) {
                        multipleEndpointStreamingService.awardWorkerForAssignment(run.getUuid(), worker, assignmentId, amount, "USD", run.isSandboxInd(), reason,
                                run.getCampaign().getId());
                    }
                } else {
                    String assignmentId = item.getAssignmentIds().get(0);
                    Double amount = item.getBonus();
                    multipleEndpointStreamingService.awardWorkerForAssignment(run.getUuid(), worker, assignmentId, amount, "USD", run.isSandboxInd(), reason,
                            run.getCampaign().getId());
                }
            }
        } catch (Exception e) {
            logger.error("Giving bonus fault: ", e);
        }
    }

    /**
     * Wraps the strategy's business rule with the run and the per-worker statistics for
     * ruleExecutor.
     */
    private BonusRuleContext prepareBonusContext(Run run, List<StatisticsAssignmentContext> list) {
        BonusRuleContext bonusRuleContext = new BonusRuleContext(run.getBonusStrategy().getBusinessRule());
        bonusRuleContext.setRun(run);
        bonusRuleContext.setStatisticsAssignmentContext(list);
        return bonusRuleContext;
    }

    /**
     * Keys are 'workerId=qualificationUUID': the worker id is the text before the first '=', the
     * UUID the text after the last. The value is a delta added to the current score, or used as
     * the score when none is set; for example 'W1=Q9' with delta 2 and score 5 gives 7. Null
     * deltas and qualifications the worker lacks are skipped, and sandbox and license are not
     * checked.
     */
    private void changeQualification(Map<String, Integer> workersQualifications, WorkerQualificationSourceInfo sourceInfo) {
        List<AssignQualificationBean> qualificationBeans = new LinkedList<>();
        for (Entry<String, Integer> entry : workersQualifications.entrySet()) {
            String workerQualification = entry.getKey();
            String workerId = StringUtils.substringBefore(workerQualification, "=");
            String qualificationUUID = StringUtils.substringAfterLast(workerQualification, "=");
            Integer deltaScore = entry.getValue();
            if (deltaScore != null) {
                Worker worker = workerService.getByNativeId(workerId);
                for (WorkerQualification wq : worker.getWorkerQualifications()) {
                    if (wq.getQualification().getUuid().equals(qualificationUUID)) {
                        Integer updatedScore = wq.getScore();
                        updatedScore = (updatedScore != null) ? updatedScore + deltaScore : deltaScore;
                        AssignQualificationBean qualificationBean = new AssignQualificationBean(updatedScore, wq, worker);
                        qualificationBeans.add(qualificationBean);
                        break;
                    }
                }
            }
        }
        qualificationManagementService.assignAndSyncQualifications(sourceInfo, qualificationBeans);
    }

    /**
     * Null when the assignment context has no parent rule context.
     */
    private WorkerQualificationSourceInfo createQualifiactionSourceInfo(RuleAssigmentContext rac) {
        if (rac.getParent() != null) {
            return createQualifiactionSourceInfo(rac.getParent());
        }
        return null;
    }

    /**
     * Marks the source as RULE and copies the rule name, run id and hit id when each is present.
     */
    private WorkerQualificationSourceInfo createQualifiactionSourceInfo(RuleContext ruleContext) {
        WorkerQualificationSourceInfo sourceInfo = new WorkerQualificationSourceInfo();
        sourceInfo.setSourceType(WorkerQualificationSourceType.RULE);
        if (ruleContext.getRule() != null) {
            sourceInfo.setSourceName(ruleContext.getRule().getName());
        }
        if (ruleContext.getRun() != null) {
            sourceInfo.setRunId(ruleContext.getRun().getId());
        }
        if (ruleContext.getHit() != null) {
            sourceInfo.setTaskId(ruleContext.getHit().getId());
        }
        return sourceInfo;
    }

    /**
     * The license is looked up by the UUID stored on the assignment, which scopes each grant and
     * revoke to that license.
     */
    private License getLicense(RuleAssigmentContext rac) {
        String licenseUUID = rac.getAssignment().getLicenseUUID();
        return licenseService.getByUUID(licenseUUID);
    }
}
