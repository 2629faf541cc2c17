/*
 * Submits a run's hits to external crowd endpoints as endpoint tasks, and then manages those tasks
 * and their assignments, workers and bonuses through a per-crowd or per-license client from the
 * client factory. distributeRunTasksForCreation only computes a crowd-to-hits map. submitHitBatch
 * is the step that calls the endpoint for one crowd's batch and persists the resulting tasks, hit
 * statuses and error events, each batch in its own transaction. The review, approve, reject,
 * dispose, disable, block and bonus operations each send ids to the endpoint and write its per-id
 * success map back onto the local entities. A redistribution pass, held under a distributed lock
 * per environment, force-expires tasks that must move between crowds of a workforce in fixed-size
 * batches, then disposes or extends expired tasks and recreates disabled ones under a second lock.
 */
package com.zallero.requester.service.mes.impl;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.impl.CreateHitsContext;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.mes.ITaskDistributionService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.requester.service.mes.exception.UnsupportedEndSubmissionTypeException;
import com.zallero.requester.service.notification.ITaskNotificationService;
import com.zallero.requester.service.rules.IDistributionRuleExecutor;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemLogService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerMessageService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerBonusLog;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CreateEndpointTaskResult;
import com.zallero.dorsadex.repository.task.IEndpointTaskRepository;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dorsadex.service.hazelcast.DistributedLocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction covers every public method by default; submitHitBatch overrides it
 * with its own new transaction and processTaskRedistribution with none.
 */
@Service
@Transactional
public class MultipleEndpointStreamingService implements IMultipleEndpointStreamingService {

    private static final Logger logger = LoggerFactory.getLogger(MultipleEndpointStreamingService.class);

    /**
     * Number of tasks handed to forceExpireTasksOnEndpoint per call in markTaskMoved; 45 tasks
     * become batches of 20, 20 and 5, and a failing batch does not stop the others.
     */
    private static final int HIT_BATCH_SIZE = 20;

    @Autowired
    private IClientFactory clientFactory;

    @Autowired
    private IHitService hitService;

    @Autowired
    private ITaskNotificationService taskNotificationService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IEndpointTaskService endpointTaskService;

    @Autowired
    private ITaskAssignmentService taskAssignmentService;

    @Autowired
    private IEndpointTaskRepository endpointTaskRepository;

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private IWorkerMessageService workerMessageService;

    @Autowired
    private IWorkerActivityLogService workerActivityLogService;

    @Autowired
    private IWorkforceService workforceService;

    @Autowired
    private ITaskDistributionService taskDistributionService;

    @Autowired
    private IHitDataItemLogService hitDataItemLogService;

    @Autowired
    private IDistributionRuleExecutor distributionRuleExecutor;

    @Autowired
    private IEventTrackingService eventTrackingService;

    @Autowired
    private DistributedLocks distributedLocks;

    /**
     * Same interface type as taskAssignmentService, injected under a second name; it is read only
     * in markInconsistentAssignmentsAsNeedSync.
     */
    @Autowired
    private ITaskAssignmentService assignmentService;

    @Autowired
    private IHitDataItemService dataItemService;

    @Autowired
    private IEventTrackingFacade eventTrackingFacade;

    /**
     * Runs in a new transaction, so each batch commits or rolls back apart from the caller's. The
     * run is re-read first, and a paused or completed run returns an empty list without touching
     * the hits.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<EndpointTask> submitHitBatch(Long runId, Crowd crowd, List<AwsHit> hitBatch) {

        Run run = runService.getById(runId);
        if (RunStatusEnum.PAUSE_STATUSES.contains(run.getStatus())) {
            logger.debug("Run #{} was paused during hit submission. Further submission is skipped", run.getUuid());
            return Collections.emptyList();
        }

        if (RunStatusEnum.COMPLETED_STATUSES.contains(run.getStatus())) {
            logger.debug("Run #{} was completed during hit submission. Further submission is skipped", run.getUuid());
            return Collections.emptyList();
        }

        List<EndpointTask> createdTasks = new ArrayList<>();
        // All later work and writes use the reloaded hits, not the objects passed in.
        List<AwsHit> hits = hitService.reload(hitBatch);
        try {

            // The client returns one task per created hit plus per-hit error messages; a task with
            // status ERROR goes through processErrorStatus instead of being dropped, so every
            // returned task leads to one entry in createdTasks.
            CreateEndpointTaskResult createEndpointTaskResult = createTasksOnEndpoint(run, hits, crowd);
            for (EndpointTask et : createEndpointTaskResult.getEndpointTasks()) {
                if (et.getStatus() == EndpointTaskStatusEnum.ERROR) {
                    processErrorStatus(createdTasks, et);
                } else {
                    createdTasks.add(et);
                }
            }

            // link qualification hits with the created tasks
            if (run.isQualification()) {
                // Qualification hits are linked by position, so this relies on the tasks coming
                // back in the same order as the hits.
                linkQualificationHitsToEndpointTasks(hits, createdTasks);
            }

            // Tasks are persisted before the error messages the endpoint reported for individual
            // hits are turned into events, even when no exception was thrown.
            endpointTaskRepository.saveOrUpdate(createdTasks);
            createErrorEvents(createEndpointTaskResult.getErrorHitMessages());

        } catch (Exception e) {
            // The exception is not rethrown: hits that are not processing are marked
            // FAULT_DURING_SUBMISSION and every hit in the batch gets an error event carrying the
            // full stack trace.
            logger.error("Failed to create endpoint tasks: {}", e.getMessage());
            updateToFault(hits);
            createErrorEvents(hits, e);
        }

        // Reached on both the success and failure paths, so hit statuses and the post log entry
        // are written either way.
        hitService.saveOrUpdate(hits);
        hitDataItemLogService.createPost(hits, run);
        return createdTasks;
    }

    /**
     * Resolves a task the endpoint reported as ERROR. If a task with the same native id is already
     * stored, that stored instance is added; otherwise the returned task is set to ASSIGNABLE and
     * saved. Either way no ERROR task reaches createdTasks.
     */
    private void processErrorStatus(List<EndpointTask> createdTasks, EndpointTask et) {
        EndpointTask alreadyCreatedEndpointTask = endpointTaskService.getByNativeId(et.getNativeId());
        if (alreadyCreatedEndpointTask != null) {
            // it is possible that the task was already created, but we were thinking that it is not
            logger.warn("Endpoint task {} is already created.", alreadyCreatedEndpointTask.getNativeId());
        } else {
            logger.warn("EndpointTask #{} was already created, but not persisted in DB", et.getNativeId());
            et.setStatus(EndpointTaskStatusEnum.ASSIGNABLE);
            alreadyCreatedEndpointTask = endpointTaskService.save(et);
        }
        createdTasks.add(alreadyCreatedEndpointTask);
    }

    /**
     * Only computes the distribution and submits nothing. Qualification runs bypass rules; other
     * runs fetch up to submissionLimit hits in the not-submitted statuses and return an empty map
     * when there are none.
     */
    @Override
    public Map<Crowd, List<AwsHit>> distributeRunTasksForCreation(Long runId, int submissionLimit) {
        Run run = runService.getById(runId);

        Map<Crowd, List<AwsHit>> distribution;
        if (run.isQualification()) {
            distribution = distributeQualificationHits(run, submissionLimit);
        } else {

            List<AwsHit> hits = hitService.getRunHits(run, submissionLimit, AwsHitProcessingStatusEnum.NOT_SUBMITTED_STATUSES);
            if (hits == null || hits.isEmpty()) {
                return new HashMap<>();
            }

            Workforce workforce = run.getDescription().getWorkforce();

            List<Crowd> enabledCrowds = workforce.getEnabledCrowds();

            // if only one crowd is enabled, we don't need to wrap into rule and execute
            if (CollectionUtils.isNotEmpty(enabledCrowds) && enabledCrowds.size() == 1) {
                Crowd enabledCrowd = enabledCrowds.get(0);
                distribution = Collections.singletonMap(enabledCrowd, hits);
            } else {

                TaskDistributionStrategyContext context = taskDistributionService.createDistributionContext(hits, workforce);
                // The context is tagged "CREATE" before the rule runs on it.
                context.setType("CREATE");

                BusinessRule rule = workforce.getDistributionRule();
                distribution = distributionRuleExecutor.executeDistributionRule(rule, context);
            }

        }

        return distribution;

    }

    /**
     * Walks both lists in step and stops at the shorter one, so with 3 hits and 2 tasks the third
     * hit stays unlinked. A hit that already has a task keeps it, and the task it was paired with
     * is left without a hit.
     */
    private void linkQualificationHitsToEndpointTasks(List<AwsHit> hitBatch, List<EndpointTask> createdTasks) {

        Iterator<EndpointTask> taskIterator = createdTasks.iterator();
        Iterator<AwsHit> hitBatchIterator = hitBatch.iterator();
        while (taskIterator.hasNext() && hitBatchIterator.hasNext()) {
            EndpointTask task = taskIterator.next();
            AwsHit hit = hitBatchIterator.next();
            if (hit.getEndpointTask() == null) {
                hit.setEndpointTask(task);
                task.setAwsHit(hit);
            } else {
                logger.warn("Hit {} already submitted. EndpointTask nativeId = {}",
                        hit.getId(), hit.getEndpointTask().getNativeId());
            }
        }

    }

    /**
     * Qualification runs are distributed not considering distribution rules.
     */
    private Map<Crowd, List<AwsHit>> distributeQualificationHits(Run run, int submissionLimit) {
        // Every crowd of the workforce gets an entry, not only enabled ones. With crowds 1 and 2
        // and a query result of {1: [10, 11]}, the result is crowd 1 -> hits 10 and 11, crowd 2 ->
        // empty list.
        List<Crowd> crowds = run.getDescription().getWorkforce().getCrowds();
        List<Long> crowdIds = crowds.stream().map(Crowd::getId).collect(Collectors.toList());
        Map<Long, List<Long>> crowdToHitMap = hitService.getCrowdToHitMapForDistributeQualification(run.getId(),
                crowdIds, submissionLimit); // returns crowdId -> hitIds

        // convert map to Crowd -> List of AwsHit for each crowd of the workforce, possibly empty
        Map<Crowd, List<AwsHit>> res = new HashMap<>();
        for (Crowd crowd : crowds) {
            List<Long> hitIds = crowdToHitMap.get(crowd.getId());
            List<AwsHit> hits;
            if (CollectionUtils.isEmpty(hitIds)) {
                hits = Collections.emptyList();
            } else {
                // Hits are loaded eagerly, passing an empty list as the second argument.
                hits = hitService.getByIdsEager(hitIds, Collections.emptyList());
            }
            res.put(crowd, hits);
        }

        return res;
    }

    /**
     * Groups the hits by run id, because each run builds its own creation context and client, and
     * merges the per-run results. Nothing is persisted here.
     */
    @Override
    public CreateEndpointTaskResult createEndpointTasksForHits(List<AwsHit> hits, Crowd crowd) {
        Map<Long, List<AwsHit>> runIndex = AwsHitDataConverter.toRunIdMap(hits);
        CreateEndpointTaskResult res = new CreateEndpointTaskResult();
        for (Entry<Long, List<AwsHit>> entry : runIndex.entrySet()) {
            Long runId = entry.getKey();
            Run run = runService.getById(runId);
            List<AwsHit> runHits = entry.getValue();
            CreateEndpointTaskResult result = createTasksOnEndpoint(run, runHits, crowd);
            res.addResult(result);
        }
        return res;
    }

    @Override
    public void createTaskNotifications(Run run) {
        for (Crowd crowd : getCrowds(run)) {
            taskNotificationService.createTaskNotification(run, crowd);
        }
    }

    /**
     * Asks the endpoint to mark this single native id as reviewing. Each id answered TRUE is
     * reloaded, set to REVIEWING and saved; a FALSE or null answer makes the result false, and an
     * empty answer map yields true.
     */
    @Override
    public boolean reviewingEndpointTask(EndpointTask endpointTask, boolean sandbox) {

        boolean isAllEndpointTasksReviewing = true;
        List<String> nativeIds = Collections.singletonList(endpointTask.getNativeId());
        Map<String, Boolean> result = clientFactory.getClient(endpointTask.getCrowd(), sandbox).reviewing(nativeIds, false);

        for (Entry<String, Boolean> entry : result.entrySet()) {
            String nativeId = entry.getKey();
            Boolean value = entry.getValue();
            if (Boolean.TRUE.equals(value)) {
                EndpointTask et = endpointTaskService.getByNativeId(nativeId);
                et.setStatus(EndpointTaskStatusEnum.REVIEWING);
                endpointTaskService.save(et);
            } else {
                isAllEndpointTasksReviewing = false;
            }
        }

        return isAllEndpointTasksReviewing;
    }

    /**
     * Only assignments whose canApprove is true are sent, in a single client call whose crowd is
     * taken from the last approvable assignment seen in iteration order. If none qualify, an empty
     * map is returned without calling the endpoint; otherwise the endpoint's id -> success map is
     * returned as is.
     */
    @Override
    public Map<String, Boolean> approveAssignments(Map<AwsHitAssignment, String> assignmentFeedbackMap, boolean sandbox) {

        List<String> canApprove = new ArrayList<>();
        Crowd crowd = null;

        Map<String, String> assignmentIdFeedbackMap = new HashMap<>();
        for (Entry<AwsHitAssignment, String> entry : assignmentFeedbackMap.entrySet()) {
            AwsHitAssignment assignment = entry.getKey();
            String feedbackMessage = entry.getValue();

            if (assignment.canApprove()) {
                crowd = assignment.getAwsHit().getEndpointTask().getCrowd();
                canApprove.add(assignment.getAssignmentId());
                assignmentIdFeedbackMap.put(assignment.getAssignmentId(), feedbackMessage);
            }
        }

        if (canApprove.isEmpty()) {
            return Collections.emptyMap(); // nothing to approve
        }

        Map<String, Boolean> aResult = clientFactory.getClient(crowd, sandbox).approveAssignment(assignmentIdFeedbackMap);

        Set<AwsHitAssignment> assignments = assignmentFeedbackMap.keySet();
        for (AwsHitAssignment assignment : assignments) {
            if (canApprove.contains(assignment.getAssignmentId())) {
                // On success the assignment gets an approval time and APPROVED status, is saved,
                // and is logged to its data item; a failed id is only logged and keeps its status.
                if (aResult.get(assignment.getAssignmentId())) {
                    assignment.setApprovalTime(new Date());
                    assignment.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
                    taskAssignmentService.saveOrUpdate(assignment);
                    // log it to data item
                    hitDataItemLogService.createApprove(assignment);
                } else {
                    logger.warn("Failed to approve assignment #{}", assignment.getAssignmentId());
                }
            }
        }

        return aResult;
    }

    @Override
    public Map<String, Boolean> rejectAssignments(Map<AwsHitAssignment, String> assignmentFeedbackMap, boolean sandbox) {

        Map<String, String> assignmentIdFeedbackMap = new HashMap<>();
        Crowd crowd = null;
        List<String> canReject = new ArrayList<>();
        for (Entry<AwsHitAssignment, String> entry : assignmentFeedbackMap.entrySet()) {
            AwsHitAssignment assignment = entry.getKey();
            String feedbackMessage = entry.getValue();

            if (assignment.canReject()) {
                crowd = assignment.getAwsHit().getEndpointTask().getCrowd();
                canReject.add(assignment.getAssignmentId());
                assignmentIdFeedbackMap.put(assignment.getAssignmentId(), feedbackMessage);
            }
        }

        if (canReject.isEmpty()) {
            return Collections.emptyMap(); // nothing to reject
        }

        Map<String, Boolean> aResult = clientFactory.getClient(crowd, sandbox).rejectAssignment(assignmentIdFeedbackMap);

        Set<AwsHitAssignment> assignments = assignmentFeedbackMap.keySet();
        for (AwsHitAssignment assignment : assignments) {
            // The feedback map holds exactly the ids in canReject, so this key check selects the
            // same assignments as a lookup in that list.
            if (assignmentIdFeedbackMap.containsKey(assignment.getAssignmentId())) {
                if (aResult.get(assignment.getAssignmentId())) {
                    assignment.setRejectionTime(new Date());
                    assignment.setStatus(AwsHitAssignmentProcessingStatus.REJECTED);
                    logger.debug("Rejected assignment #{}", assignment.getAssignmentId());

                    taskAssignmentService.saveOrUpdate(assignment);
                    // log it to data item
                    hitDataItemLogService.createReject(assignment);
                } else {
                    logger.warn("Failed to reject assignment #{}", assignment.getAssignmentId());
                }
            }
        }

        return aResult;
    }

    /**
     * Groups tasks by crowd and makes one client call per crowd. operationType "disable" or
     * "dispose" both set DISPOSED on the passed task objects for each id reported TRUE; the result
     * is false if any id fails or has a null answer.
     */
    @Override
    public boolean disposeEndpointTasks(Collection<EndpointTask> endpointTasks, String operationType, boolean sandbox) {
        Map<Crowd, List<String>> licenseEndpointTaskNativeIds = EndpointTaskDataConverter.toCrowdEndpointTaskNativeIdsMap(endpointTasks);
        Map<String, EndpointTask> nativeIdEndpointTask = EndpointTaskDataConverter.toNativeIdEnpointTakMap(endpointTasks);

        boolean isAllDisposed = true;
        for (Entry<Crowd, List<String>> entry : licenseEndpointTaskNativeIds.entrySet()) {
            Crowd crowd = entry.getKey();
            List<String> endpointTaskNativeIds = entry.getValue();

            IClient client = clientFactory.getClient(crowd, sandbox);
            Map<String, Boolean> operationResult;

            switch (operationType) {
                case "disable":
                    operationResult = client.disableHITs(endpointTaskNativeIds);
                    break;
                case "dispose":
                    operationResult = client.disposeHITs(endpointTaskNativeIds);
                    break;
                default:
                    // The type is the same for every crowd, so an unsupported type throws on the
                    // first crowd before any endpoint call; with no tasks nothing throws and true
                    // is returned.
                    throw new UnsupportedEndSubmissionTypeException("Unsupported end submission type. " + operationType);
            }

            for (Entry<String, Boolean> operationEntry : operationResult.entrySet()) {
                String nativeId = operationEntry.getKey();
                Boolean hitResult = operationEntry.getValue();
                if (hitResult != null && Boolean.TRUE.equals(hitResult)) {
                    nativeIdEndpointTask.get(nativeId).setStatus(EndpointTaskStatusEnum.DISPOSED);
                } else {
                    isAllDisposed = false;
                }
            }

        }

        return isAllDisposed;
    }

    /**
     * Returns true at once for an empty map. Workers already blocked in the given environment are
     * skipped; each remaining worker is grouped under each of its active unique licenses, so a
     * worker with two licenses is sent once per license.
     */
    @Override
    public boolean blockWorkers(Map<String, String> workerReasonMap, boolean sandbox) {
        boolean isAllBlocked = true;
        if (workerReasonMap.isEmpty()) {
            return isAllBlocked;
        }

        Map<License, List<Worker>> licenseWorkerMap = new HashMap<>();
        for (String workerId : workerReasonMap.keySet()) {
            Worker worker = workerService.getByNativeId(workerId);

            if (worker.getBlockedInd(sandbox)) {
                continue;
            }

            Set<License> workerLicenses = worker.getActiveUniqueLicenses();
            for (License workerLicense : workerLicenses) {
                if (!licenseWorkerMap.containsKey(workerLicense)) {
                    licenseWorkerMap.put(workerLicense, new ArrayList<>());
                }

                licenseWorkerMap.get(workerLicense).add(worker);
            }
        }

        for (Entry<License, List<Worker>> entry : licenseWorkerMap.entrySet()) {
            License license = entry.getKey();
            List<Worker> workers = entry.getValue();
            Map<String, String> workerIdReason = new HashMap<>();
            for (Worker w : workers) {
                String wId = w.getNativeWorkerId();
                // The reason is looked up by the worker's native id from the caller's map.
                workerIdReason.put(wId, workerReasonMap.get(wId));
            }

            Map<String, Boolean> aResult = clientFactory.getClient(license, sandbox).blockWorker(workerIdReason);
            for (String workerId : workerIdReason.keySet()) {
                // Success sets the blocked flag for this environment on the worker loaded again by
                // native id; any failed id makes the overall result false.
                if (aResult.get(workerId)) {
                    Worker worker = workerService.getByNativeId(workerId);
                    worker.setBlockedInd(true, sandbox);
                } else {
                    isAllBlocked = false;
                }
            }
        }

        return isAllBlocked;
    }

    /**
     * Only a non-null bonus above zero is awarded, always in "USD" and with the run's campaign id;
     * the method returns true whatever the award's outcome.
     */
    @Override
    public boolean giveBonus(Run run, Worker worker, String assignmentId, Double bonus, String reason, boolean isSandbox) {

        if (bonus != null && bonus > 0) {
            logger.debug("Granting bonus to a worker {}, value {}, reason {}",
                    worker != null ? worker.getNativeWorkerId() : "unknown", bonus, reason);
            awardWorkerForAssignment(run.getUuid(), worker, assignmentId, bonus, "USD",
                    isSandbox, reason, run.getCampaign().getId());
        }

        return true;
    }

    /**
     * Builds the bonus log before calling the endpoint, using the license found for the
     * assignment. A non-blank error string raises an error event, replaces the log's reason with
     * the error, sets its bonus to 0 and becomes the return value; success returns null.
     */
    @Override
    public String awardWorkerForAssignment(String runUUID, Worker worker, String assignmentId, Double amount, String currencyCode, boolean sandbox, String reason, Long campaignId) {
        String result = null;

        WorkerBonusLog workerBonusLog = new WorkerBonusLog();

        workerBonusLog.setReason(reason);
        workerBonusLog.setAssignmentId(assignmentId);
        workerBonusLog.setWorker(worker);
        workerBonusLog.setRunUUID(runUUID);

        String nativeWorkerId = worker.getNativeWorkerId();

        workerBonusLog.setNativeWorkerId(nativeWorkerId);
        workerBonusLog.setCampaignId(campaignId);

        workerBonusLog.setBonus(amount);
        workerBonusLog.setCreationDate(new Date());

        License license = taskAssignmentService.getAssignmentLicense(assignmentId);
        IClient client = clientFactory.getClient(license, sandbox);
        String error = client.grantBonus(nativeWorkerId, amount, currencyCode, assignmentId, reason);
        if (StringUtils.isNotBlank(error)) {
            eventTrackingFacade.errorGrantBonus(error, logger, runUUID);
            workerBonusLog.setReason(error);
            workerBonusLog.setBonus(0D);

            result = error;
        }

        // Written on both paths; the worker message carries the logged bonus, so 0 after a
        // failure, and the caller's original reason.
        workerActivityLogService.updateBonus(workerBonusLog);
        workerMessageService.saveBonusMessage(nativeWorkerId, workerBonusLog.getBonus(), reason, sandbox);

        return result;
    }

    /**
     * First disposes every assignable task of the run. Tasks that succeeded were set to DISPOSED
     * in memory, so the ASSIGNABLE filter leaves only the failures for a "disable" attempt: with 5
     * tasks and 2 failed disposals, disable is sent for those 2.
     */
    @Override
    public void cleanRunAssignments(Long runId, boolean isSandbox) {
        List<EndpointTask> endpointTasksToClean = endpointTaskService.getAssignable(runId);
        boolean disableResult = disposeEndpointTasks(endpointTasksToClean, "dispose", isSandbox);
        if (!disableResult) {
            /**
             * only try to disable tasks which are still in ASSIGNABLE state
             */
            endpointTasksToClean = EndpointTaskDataConverter.filterByStatus(endpointTasksToClean, EndpointTaskStatusEnum.ASSIGNABLE);
            disposeEndpointTasks(endpointTasksToClean, "disable", isSandbox);
        }
    }

    /**
     * Runs outside any transaction, and the per-environment distributed lock lets only one
     * redistribution pass for that environment hold the lock at a time; unlock is in finally so an
     * exception still releases it.
     */
    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void processTaskRedistribution(boolean sandbox) {
        distributedLocks.taskDistribution(sandbox).lock();
        try {
            processTaskRedistributionForEnvironment(sandbox);
        } finally {
            distributedLocks.taskDistribution(sandbox).unlock();
        }
    }

    /**
     * Recreates the task on the endpoint using the run's hit type id for the task's crowd. The
     * first returned task is saved and returned; an empty result is logged and the input task is
     * returned unchanged.
     */
    @Override
    public EndpointTask recreateEndpointTask(EndpointTask endpointTask, long frameHeight, long maxAssignments) {
        Crowd crowd = endpointTask.getCrowd();
        String hitTypeId = endpointTask.getRun().getRunHitTypeIdByCrowd(crowd, false);
        IClient client = clientFactory.getClient(crowd, endpointTask.isSandboxInd());
        List<EndpointTask> endpointTasks = client.recreateEndpointTasks(Collections.singletonList(endpointTask), hitTypeId, frameHeight, maxAssignments);
        EndpointTask endpointTaskResult;
        if (!endpointTasks.isEmpty()) {
            endpointTaskResult = endpointTaskService.save(endpointTasks.get(0));
        } else {
            logger.error("Couldn't recreate endpointTask {}", endpointTask.getNativeId());
            endpointTaskResult = endpointTask;
        }
        return endpointTaskResult;
    }

    /**
     * Lists all assignments the endpoint holds for the hit's task and flags the failed approvals
     * that do not appear there. With failed {a, b, c} and endpoint assignments {a, d}, b and c get
     * needSync set on their loaded entities.
     */
    @Override
    public void markInconsistentAssignmentsAsNeedSync(AwsHit hit, Set<String> failedApprovals) {
        EndpointTask et = hit.getEndpointTask();
        IClient client = clientFactory.getClient(et);
        List<AwsHitAssignment> submittedAssignments = client.getAssignmentsForHIT(et.getNativeId(), new AssignmentStatus[0]);
        Set<String> inconsistentAssignmentIds = new HashSet<>(failedApprovals);
        for (AwsHitAssignment assignment : submittedAssignments) {
            inconsistentAssignmentIds.remove(assignment.getAssignmentId());
        }
        for (String assignmentId : inconsistentAssignmentIds) {
            AwsHitAssignment assignment = assignmentService.getByAssignmentId(assignmentId);
            assignment.setNeedSync(true);
            logger.debug("Assignment {} was marked as needSync", assignmentId);
        }
    }

    /**
     * Creates a new endpoint task for the hit and copies its native id, type, times, status and
     * max assignments onto the existing task, which is passed to removeLinkWithHit and then saved.
     * The hit's assignment count grows by the question's max assignments, e.g. 3 + 3 = 6, and the
     * saved hit's task is returned.
     */
    @Override
    public EndpointTask recreateLinkedEndpointTask(Long hitId) {
        AwsHit hit = hitService.getById(hitId);
        EndpointTask existingTask = hit.getEndpointTask();
        CreateEndpointTaskResult createEndpointTaskResult = createEndpointTasksForHits(Collections.singletonList(hit), existingTask.getCrowd());
        if (!createEndpointTaskResult.getEndpointTasks().isEmpty()) {
            EndpointTask createdTask = createEndpointTaskResult.getEndpointTasks().get(0);
            logger.debug("Replaced task #{} with recreated #{}", existingTask.getNativeId(), createdTask.getNativeId());
            existingTask.setNativeId(createdTask.getNativeId());
            existingTask.setNativeTypeId(createdTask.getNativeTypeId());
            existingTask.setCreationTime(createdTask.getCreationTime());
            existingTask.setExpirationDate(createdTask.getExpirationDate());
            existingTask.setStatus(createdTask.getStatus());
            existingTask.setMaxAssignments(createdTask.getMaxAssignments());
            endpointTaskService.removeLinkWithHit(ImmutableList.of(existingTask));

            endpointTaskService.save(existingTask);
            int extendCount = hit.getRun().getQuestion().getMaxAssignments().intValue();
            hit.setAssignments(hit.getAssignments() + extendCount);
            hit = hitService.save(hit);
            return hit.getEndpointTask();
        } else {
            // On failure the hit's endpoint error message is recorded as an event and an
            // IllegalStateException stops the caller.
            String reason = createEndpointTaskResult.getErrorHitMessages().get(hit);
            eventTrackingService.registerErrorEvent(hit.getId(), "Failed to re-create.", ", reason: " + reason);
            throw new IllegalStateException("Failed to re-create EndpointTask for AwsHit " + hit.getId());
        }

    }

    /**
     * Builds the creation context for one run and crowd and calls the client; nothing is persisted
     * here. The client is chosen by the run's sandbox flag.
     */
    private CreateEndpointTaskResult createTasksOnEndpoint(Run run, List<AwsHit> hits, Crowd crowd) {
        IClient client = clientFactory.getClient(crowd, run.isSandboxInd());
        CreateHitsContext context = new CreateHitsContext();
        context.setRun(run);
        context.setCrowd(crowd);
        context.setHits(hits);
        // pass native ids of tasks already linked to the hits
        for (AwsHit hit : hits) {
            EndpointTask linkedTask = hit.getEndpointTask();
            if (linkedTask != null) {
                // Each hit that is already linked to a task passes that task's native id to the
                // context as its suffix.
                context.registerHitSuffix(hit.getId(), linkedTask.getNativeId());
            }
        }
        List<Long> hitIds = hits.stream().map(AwsHit::getId).collect(Collectors.toList());
        // Data items for the whole batch are fetched in one call keyed by hit id.
        context.setHitIdItemsMap(dataItemService.getByHitIds(hitIds));
        CreateEndpointTaskResult createEndpointTaskResult = client.createEndpointTasks(context);
        List<EndpointTask> tasks = createEndpointTaskResult.getEndpointTasks();
        List<String> nativeIds = tasks.stream().map(EndpointTask::getNativeId).collect(Collectors.toList());
        logger.debug("Created {} endpoint tasks for run #{} on crowdId #{}", nativeIds, run.getUuid(), crowd.getId());
        return createEndpointTaskResult;
    }

    /**
     * Runs three stages in order: per-workforce redistribution, expired-task dispose or extend,
     * then recreation of disabled tasks. Each stage, and each workforce within the first, catches
     * and logs its own exceptions so a failure does not skip the rest.
     */
    private void processTaskRedistributionForEnvironment(boolean sandbox) {
        List<Workforce> workforces = workforceService.getDistributableWorkforces(sandbox);

        for (Workforce workforce : workforces) {
            try {
                Map<Crowd, List<EndpointTask>> taskRedistributions = taskDistributionService.calculateTaskRedistribution(workforce, sandbox);
                // Turns the destination -> tasks map into source -> destination -> tasks so moves
                // are handled one source crowd at a time.
                Map<Crowd, Map<Crowd, List<EndpointTask>>> movingIndex = convertToDoubleCrowdIndex(taskRedistributions);
                for (Entry<Crowd, Map<Crowd, List<EndpointTask>>> moveEntry : movingIndex.entrySet()) {
                    Crowd sourceCrowd = moveEntry.getKey();
                    Map<Crowd, List<EndpointTask>> value = moveEntry.getValue();
                    moveTasks(sandbox, sourceCrowd, value);
                }

            } catch (Exception e) {
                logger.error("Failed to re-distribute tasks in workforce #{}", workforce, e);
            }
        }

        try {
            taskDistributionService.disposeOrExtendExpiredTasks(sandbox);
        } catch (Exception e) {
            logger.error("Failed to dispose-extend expired tasks (sandbox={})", sandbox, e);
        }

        // Recreation runs under a second per-environment lock, released in finally.
        distributedLocks.changeHitType(sandbox).lock();
        try {
            taskDistributionService.recreateDisabledTasks(sandbox);
        } catch (Exception e) {
            logger.error("Failed to re-create moved tasks (sandbox={})", sandbox, e);
        } finally {
            distributedLocks.changeHitType(sandbox).unlock();
        }
    }

    /**
     * For each destination crowd the tasks are logged and passed to markTaskMoved, which is the
     * only action taken.
     */
    private void moveTasks(boolean sandbox, Crowd sourceCrowd, Map<Crowd, List<EndpointTask>> value) {
        for (Entry<Crowd, List<EndpointTask>> entry : value.entrySet()) {
            Crowd distCrowd = entry.getKey();
            List<EndpointTask> tasksToMove = entry.getValue();

            Iterable<String> taskNativeIds = tasksToMove.stream().map(EndpointTask::getNativeId).collect(Collectors.toList());
            logger.debug("Moving tasks {} from {} to {}", taskNativeIds, sourceCrowd, distCrowd);

            markTaskMoved(tasksToMove, distCrowd, sandbox);
        }
    }

    /**
     * Each batch's task ids go to forceExpireTasksOnEndpoint together with the destination crowd;
     * a failing batch is logged with its native ids and the next batch still runs.
     */
    private void markTaskMoved(List<EndpointTask> tasksToMove, Crowd distCrowd, boolean sandbox) {
        List<List<EndpointTask>> partitionedTasks = Lists.partition(tasksToMove, HIT_BATCH_SIZE);
        for (List<EndpointTask> batch : partitionedTasks) {
            try {
                List<Long> batchIds = new ArrayList<>(batch.size());
                for (EndpointTask task : batch) {
                    batchIds.add(task.getId());
                }
                taskDistributionService.forceExpireTasksOnEndpoint(batchIds, distCrowd, sandbox);
            } catch (Exception e) {
                logger.error("Failed to disable task batch {}", batch.stream().map(EndpointTask::getNativeId).collect(Collectors.toList()), e);
            }
        }
    }

    /**
     * Input maps destination crowd -> tasks; output keys by each task's current crowd. {B: [t1 in
     * A, t2 in C], D: [t3 in A]} becomes {A: {B: [t1], D: [t3]}, C: {B: [t2]}}.
     */
    private Map<Crowd, Map<Crowd, List<EndpointTask>>> convertToDoubleCrowdIndex(Map<Crowd, List<EndpointTask>> movingDescriptor) {
        Map<Crowd, Map<Crowd, List<EndpointTask>>> movingIndex = Maps.newHashMap();
        for (Entry<Crowd, List<EndpointTask>> entry : movingDescriptor.entrySet()) {
            Crowd distCrowd = entry.getKey();
            List<EndpointTask> movedTasks = entry.getValue();
            for (EndpointTask task : movedTasks) {
                addTaskToIndex(movingIndex, distCrowd, task);
            }
        }
        return movingIndex;
    }

    private void addTaskToIndex(Map<Crowd, Map<Crowd, List<EndpointTask>>> movingIndex, Crowd distCrowd, EndpointTask task) {
        Crowd sourceCrowd = task.getCrowd();
        Map<Crowd, List<EndpointTask>> sourceMap = movingIndex.get(sourceCrowd);
        if (sourceMap == null) {
            sourceMap = Maps.newHashMap();
        }
        List<EndpointTask> tasks = sourceMap.get(distCrowd);
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        tasks.add(task);

        // Both put calls are needed so that newly created inner maps and lists are stored; for
        // existing ones they store the same objects again.
        sourceMap.put(distCrowd, tasks);
        movingIndex.put(sourceCrowd, sourceMap);
    }

    /**
     * Returns the workforce's crowd list, or an empty list when the run has no description or
     * workforce.
     */
    private List<Crowd> getCrowds(Run run) {
        List<Crowd> result = new ArrayList<>();
        RunDescription description = run.getDescription();
        if (description != null && description.getWorkforce() != null) {
            return description.getWorkforce().getCrowds();
        }
        return result;
    }

    private void updateToFault(List<AwsHit> hits) {
        for (AwsHit hit : hits) {
            // Hits reporting isProcessing keep their current status.
            if (!hit.isProcessing()) {
                hit.setProcessingStatus(AwsHitProcessingStatusEnum.FAULT_DURING_SUBMISSION);
            }
        }
    }

    private void createErrorEvents(List<AwsHit> hits, Throwable e) {
        // One full stack trace is built and reused as the reason for every hit.
        String reason = ExceptionUtils.getStackTrace(e);
        for (AwsHit hit : hits) {
            createErrorEvent(hit, reason);
        }
    }

    private void createErrorEvents(Map<AwsHit, String> hitReasonMap) {
        // Registers one event per hit using the endpoint's reported message as the reason.
        hitReasonMap.entrySet().forEach((entry) -> createErrorEvent(entry.getKey(), entry.getValue()));
    }

    private void createErrorEvent(AwsHit hit, String reason) {
        // Every submission error event uses the same label, with the reason appended after ",
        // reason: ".
        eventTrackingService.registerErrorEvent(hit.getId(), "Failed to submit.", ", reason: " + reason);
    }

}
