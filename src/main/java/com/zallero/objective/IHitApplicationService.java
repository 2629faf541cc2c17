package com.zallero.objective;

import com.zallero.account.model.License;
import com.zallero.account.model.User;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.objective.impl.QualificationManagementService;
import com.zallero.objective.model.EndpointCleanResult;
import com.zallero.objective.model.RuleContext;
import com.zallero.requester.dto.QualificationDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskNotification;
import com.zallero.requester.service.worker.IWorkerStatsPostProcessor;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityContainerDTO;
import com.zallero.worker.model.WorkerFeedback;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.worker.model.WorkerQualificationSourceInfo;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.zallero.dorsadex.model.mes.Crowd;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Envision interface to manage Mechanical Turk hits.
 * 
 */
public interface IHitApplicationService {

    /**
     * Updates log records for worker activity
     * 
     * @param ruleContext
     * @param workersActivity
     */
    void updateWorkerActivityLogRecord(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> workersActivity);

    /**
     * End requested hits with associated run in other app
     * 
     * @param tasks
     * @param run
     * @param systemName
     * @return
     */
    List<EndpointTask> endHITs(Collection<EndpointTask> tasks, Run run, String systemName);

    /**
     * Force end tasks without option to process further with please review
     * 
     * @param tasks
     * @return
     */
    List<EndpointTask> forceEndHits(Collection<EndpointTask> tasks);

    /**
     * Update worker majority statistics and assignments status
     * 
     * @param ruleContext
     * @param workersActivity
     */
    void updateWorkerMajorityStats(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> workersActivity);

    /**
     * Post process worker stats for run
     * 
     * @param ruleContext
     * @param postProcessor
     * @param workersActivity
     */
    void postProcessWorkerStats(RuleContext ruleContext, IWorkerStatsPostProcessor postProcessor,
            Map<String, WorkerActivityContainerDTO> workersActivity);

    /**
     * Use task management service for review
     *
     * @param awshit
     * @param question
     * @param flag
     */
    boolean reviewingHIT(AwsHit awshit, Question question, boolean flag);

    /**
     * Send request to extend the HIT expiration
     * 
     * @param awsHit
     * @param delta
     * @param duration
     */
    void extendHIT(AwsHit awsHit, int delta, long duration);

    /**
     * Sends notification to workers
     * 
     * @param subject
     * @param body
     * @param messageType
     * @param workersIds
     * @param user
     * @param currentSandbox
     * @param locale
     * @param responsibleUser
     * @return
     */
    String sendMessage(String subject, String body, MessageTypeEnum messageType, List<String> workersIds, License user, boolean currentSandbox, String locale, User responsibleUser);

    /**
     * Force restart run with campaigns already created
     * 
     * @param runId
     * @param whoRequested
     * @param resubmitHits
     */
    void onForceRestartRun(String runId, String whoRequested, boolean resubmitHits);

    /**
     * Retrieve assignments for different run types(MTurk, Composite, Recursive)
     * 
     * @param runId
     * @param user
     * @return
     */
    boolean retrieveEndpointTaskAssignments(String runId, License user);

    /**
     * Process HIT with limit show of workers parsing logic
     *
     * @param hitId
     * @param job
     */
    boolean processReviewableHit(Long hitId, boolean job);

    /**
     * Get all QualificationType saved for user license
     * @param license
     * @param local
     * @return
     */
    List<CustomQualification> getAllCustomQualifications(License license, boolean local);

    /**
     * Get qualifications for particular Qualification Type
     * @param qualificationTypeId
     * @param user
     * @param neededSandbox
     * @return
     */
    List<QualificationDTO> getQualificationsForQualificationType(String qualificationTypeId, License user, boolean neededSandbox);

    /**
     * Clean running tasks, deleting qualification type, closing hits, deleting campaigns for given user licenses
     * @param licenses
     * @param withDelete
     * @return
     */
    EndpointCleanResult cleanMechanicalTurk(Collection<License> licenses, boolean withDelete);

    /**
     *  Create qualification type for given license
     * @param qualification
     * @param owner
     * @param neededSandbox
     * @return
     * @throws UnsuccessfulOperationException
     */
    String createQualification(CustomQualification qualification, License owner, boolean neededSandbox) throws UnsuccessfulOperationException;

    /**
     * Update qualification for its type on MES or requester endpoint
     * @param qualification
     * @param user
     * @param neededSandbox
     * @return
     * @throws UnsuccessfulOperationException
     */
    boolean updateQualification(CustomQualification qualification, License user, boolean neededSandbox) throws UnsuccessfulOperationException;

    /**
     * Remove and save on Remove Crowd Endpoint
     * @param workerQualification
     * @return
     */
    boolean revokeQualification(WorkerQualification workerQualification);

    /**
     * Assign list of qualifications to list of workers
     * @param beans
     * @param systemLicense
     * @return
     */
    Map<String, Boolean> assignQualification(List<AssignQualificationBean> beans, License systemLicense);

    /**
     * Assign qualifications on MES and resolve their propagation
     * @param awsWorkers
     * @param info
     * @return
     */
    Set<String> assignQualification(List<AssignQualificationBean> awsWorkers, WorkerQualificationSourceInfo info);

    /**
     * Assign qualifications
     * @param availlableWorker
     * @param grantCrowdQualification
     * @param value
     * @return
     */
    boolean assignQualification(Worker availlableWorker, WorkerQualification grantCrowdQualification, Integer value);

    /**
     * Updates user bonus
     * @param authToken
     * @param worker
     * @param grantBonus
     * @param message
     * @param notifyWorker
     * @param currency
     * @param workerId
     * @return
     */
    String awardWorkerForRun(String authToken, Worker worker, Double grantBonus, String message, boolean notifyWorker, String currency, Long workerId);

    /**
     * Support KBR and Composite run recursion
     * 
     * @param context
     */
    void processRecursiveRun(String context);

    /**
     * Process completeness for run
     * 
     * @param id
     */
    void processCompleteRunIfReady(String id);

    /**
     * Process bonuses for completed campaigns 
     * @param id
     */
    void processBonusForCompletedCampaign(String id);

    /**
     * Process out results for campaign
     * @param id
     * @param processors
     * @return
     */
    boolean processCompositeCampaign(String id, String processors);

    /**
     * Send email back based on run id id was impacted due this activity
     * @param subject
     * @param body
     * @param type
     * @param workers
     * @param schedulerUser
     * @return
     */
    List<String> sendMessage(String subject, String body, MessageTypeEnum type, List<Worker> workers, User schedulerUser);

    /**
     * Process templates for time schedule executors
     * @param notification
     * @param messageType
     * @param workersIds
     * @param user
     * @param responsibleUser
     * @return
     */
    List<String> sendMessageForNotification(TaskNotification notification, MessageTypeEnum messageType, List<String> workersIds, License user, User responsibleUser);

    /**
     * Process template for campaign qualification rules
     * @param subject
     * @param body
     * @param type
     * @param worker
     * @param workerFeedback
     * @param responsibleUser
     * @return
     */
    List<String> sendMessage(String subject, String body, MessageTypeEnum type, Worker worker, WorkerFeedback workerFeedback, User responsibleUser);

    /**
     * Update qualification for worker based on current state
     * @param run
     * @param worker
     * @param crowd
     */
    void updateRequiredAndNotSyncedQualifications(Run run, Worker worker, Crowd crowd);

    /**
     * Sends Hit from run to reviewing
     * @param runId
     */
    void reviewingHIT(Long runId);

    /**
     * Process Reviewable and autoapprove HITs
     * @param autoApproveReview
     */
    void processRefreshableHits(boolean autoApproveReview);

    /**
     * Update workers which are approved, token Rejected, created and not updated in current session
     * @param ruleContext
     */
    void updateWorkersMajorityStatistics(RuleContext ruleContext);

    /**
     * Update current Tasks from Current user license
     * @param autoApproveReview
     */
    void updateLinkedTasksToReviewable(boolean autoApproveReview);

    /**
     * Update current Tasks from Current user license
     * @param autoComplete
     */
    void updateTasksToCompleting(boolean autoComplete);

    /**
     * Base Implementation retrieve Active Assignments from assignments which are coming to API close process
     * @param assignments
     * @param updateIfNeeded
     * @return
     */
    Set<AwsHitAssignment> getActiveAssignments(Set<AwsHitAssignment> assignments, boolean updateIfNeeded);

    /**
     * Approve all rejected worker assignments
     * @param hitId
     * @param hitNameOrDescription
     * @param rejectReason
     * @return
     */
    int approveAllRejectedWorkerAssignments(Long hitId, Set<String> hitNameOrDescription, String rejectReason);

    /**
     * Process and reprocess rules for HIT
     * @param hitHeaderId
     */
    void reprocessHitAnswers(Long hitHeaderId);

    /**
     * Expire requester HIT 
     * @param hit
     */
    void forceExpireHit(AwsHit hit);

    /**
     * Expire HIT created on MES and requester
     * @param task
     * @param forcePostProcessing
     * @return
     */
    boolean forceExpireHit(EndpointTask task, boolean forcePostProcessing);

    /**
     * Expire list of HITs, that was created with MES and WF as endpoints
     * @param tasks
     * @param whoRequested
     * @return
     */
    Map<EndpointTask, Boolean> forceExpireHits(Collection<EndpointTask> tasks, boolean whoRequested);

    /**
     * Process submitted Assignment and send submit request to origin Source Endpoint
     * @param parameters
     * @param qstnTypesMap
     * @param questionAnswers
     * @param autoApprove
     * @return
     */
    boolean processAssignment(Map<String, String> parameters,Map<String, Collection<String>> qstnTypesMap, Map<String, IAnswerComparator> questionAnswers, boolean autoApprove);

    /**
     * Process all not linked Task with disabled reviewable status
     * @param reviewable
     */
    void updateNotLinkedTasksToReviewable(boolean reviewable);

    /**
     * Process Assignment on requester
     * @param hit
     */
    void updateReviewingAssignmentHit(AwsHit hit);

    /**
     * Update worker qualification score
     * @param workerId
     * @param qualificationTypeId
     * @param value
     */
    void updateWorkerQualificationScore(QualificationManagementService.WorkerAssignmentBean workerId, Integer qualificationTypeId, String value);

}
