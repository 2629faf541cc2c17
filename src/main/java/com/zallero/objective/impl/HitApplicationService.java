/*
 * Moves crowd tasks (HITs) between the local store and remote crowd endpoints, reaching each
 * endpoint through a client from clientFactory keyed by license or crowd plus a sandbox flag. The
 * main path has three steps. retrieveEndpointTaskAssignments pulls submitted and rejected
 * assignments while their workers are locked. processReviewableHit then logs worker activity,
 * filters the active assignments, runs the adjudication or qualification rule on a RuleContext,
 * and hands the results to the result processor. Around this sit helpers that expire, dispose,
 * disable and clean remote tasks, assign, revoke and sync worker qualifications, and message
 * workers grouped by license and environment. Several entry points run in their own REQUIRES_NEW
 * transaction, and remote qualification writes run with no transaction (NOT_SUPPORTED).
 */
package com.zallero.objective.impl;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.zallero.account.model.License;
import com.zallero.account.model.User;
import com.zallero.appliance.IExternalService;
import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.appliance.model.RunDTO;
import com.zallero.crowdcontrol.mturk.NotifyWorkersServiceResult;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.exception.ServiceUnavailableException;
import com.zallero.crowdcontrol.mturk.impl.ExtendHitContext;
import com.zallero.crowdcontrol.mturk.utils.MturkClientUtils;
import com.zallero.crowdcontrol.util.ThreadUtils;
import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.IAnswerCounter;
import com.zallero.objective.IAnswerCounterAware;
import com.zallero.objective.IAssignmentRetrievalService;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.IMailTemplateService;
import com.zallero.objective.IQualificationManagementService;
import com.zallero.objective.IRecursiveResultProcessor;
import com.zallero.objective.IRuleContextBuilder;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.IRuleResultProcessor;
import com.zallero.objective.model.EndpointCleanResult;
import com.zallero.objective.model.RuleAssigmentContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleQuestionContext;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.dto.QualificationDTO;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskNotification;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentRetractionStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskDistributionStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.predicates.EndpointTaskPredicates;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.event.IHitApplicationServiceTraceable;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.mes.impl.EndpointTaskDataConverter;
import com.zallero.requester.service.notification.ITaskNotificationService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.run.IRunCompletionService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.service.run.impl.RunRecordProcessingRetryService;
import com.zallero.requester.service.sqc.ISqcService;
import com.zallero.requester.service.task.AssignmentRefreshResult;
import com.zallero.requester.service.task.IEndpointTaskAssignmentPriceService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemLogService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitProcessingEventService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.IReviewableHitMarkingService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.task.ITaskExpirationDateAdjustmentService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerMessageService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.service.worker.IWorkerStatsPostProcessor;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.utils.UUIDUtils;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityContainerDTO;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerFeedback;
import com.zallero.worker.model.WorkerMessage;
import com.zallero.worker.model.WorkerPredicates;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.worker.model.WorkerQualificationSourceInfo;
import com.zallero.worker.model.WorkerTransformers;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.zallero.worker.model.enums.WorkerQualificationSourceType;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.dorsadex.service.hazelcast.DistributedLocks;
import com.dorsadex.service.hit.AssignmentForHitJobService;
import com.dorsadex.service.properties.MailProperties;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class HitApplicationService implements IHitApplicationService {
	/**
	 * Strips a "_toCheck" or "_tocheck" suffix and keeps an optional leading dot. For example
	 * "q1_toCheck" becomes "q1", and "a._tocheck" becomes "a." because group 1 keeps the dot.
	 */
	private static final String CHECKABLE_PATTERN = "(\\.?)(_to[Cc]heck)";
	private static final Logger logger = LoggerFactory.getLogger(HitApplicationService.class);
	
	@Autowired
	private ISqcService sqcService;
	@Autowired
	private IRuleResultProcessor ruleResultProcessor;
	
	/**
	 * Source of every remote client in this class. Clients are requested per license or per crowd,
	 * always with a sandbox flag, so the same license can reach two environments.
	 */
	@Autowired
	private IClientFactory clientFactory;
	@Autowired
	private IHitService hitService;
	@Autowired
	private IHitProcessingEventService hitProcessingEventService;
	@Autowired
	private IWorkerService workerService;
	@Autowired
	private IQualificationManagementService qualificationManagementService;
	@Autowired
	private IWorkerActivityLogService workerActivityLogService;
	@Autowired
	private IWorkerMessageService workerMessageService;
	@Autowired
	private ILicenseService licenseService;
	@Autowired
	private IRunService runService;
    @Autowired
    private IMailNotificationSendService notificationSendingService;
	@Autowired
	private IStreamService streamService;
	@Autowired
	private ITaskAssignmentService assignmentService;
	@Autowired
	private IRuleExecutor ruleExecutor;
	@Autowired
	private IHitTemplateContentService hitTemplateContentService;
	/**
	 * Injected as the concrete batched class rather than an interface. Used only to run a
	 * composite step transition for a run id.
	 */
	@Autowired
	private BatchedCompositeStepTransitionService stepTransitionService;
	@Autowired
	private IRecursiveResultProcessor recursiveResultProcessor;
	@Autowired
	private IRuleContextBuilder ruleContextBuilder;
	@Autowired
	private IMailTemplateService mailTemplateService;
	@Autowired
	private IEndpointTaskService endpointTaskService;
	@Autowired
	private IMultipleEndpointStreamingService multipleEndpointStreamingService;
	@Autowired
	private ITaskExpirationDateAdjustmentService expirationDateAdjustmentService;
	@Autowired
	private IHitDataItemLogService hitDataItemLogService;
	@Autowired
	private IRunCompletionService runCompletionService;
	@Autowired
	private IQualificationService qualificationService;
	/**
	 * Used by processAssignment to merge HIT input data into a new assignment. The field
	 * dataItemService below has the same type and is used by extendHIT.
	 */
	@Autowired
	private IHitDataItemService hitDataItemService;
	@Autowired
	private ITemplateService templateService;
	/**
	 * Locks keyed by worker native id. saveNewTaskAssignments takes them around assignment
	 * persistence and releases them in a finally block.
	 */
	@Autowired
	private DistributedLocks distributedLocks;
	@Autowired
	private IAssignmentRetrievalService assignmentRetrievalService;
	@Autowired
	private IExternalService externalService;
	@Autowired
	private IReviewableHitMarkingService reviewableHitMarkingService;
	@Autowired
	private ITaskNotificationService taskNotificationService;
	@Autowired
	private IEndpointTaskAssignmentPriceService assignmentPriceService;
	/**
	 * Reports how many assignment-for-hit jobs are active per hit. A non-zero count makes
	 * retrieveEndpointTaskAssignments skip the task.
	 */
	@Autowired
	private AssignmentForHitJobService assignmentForHitJobService;
	@Autowired
	private IHitDataItemService dataItemService;
	@Autowired
	private MailProperties mailProperties;
	/**
	 * Receives the warnings and errors raised on the early-exit and failure branches of retrieval
	 * and HIT processing, together with this class's logger.
	 */
	@Autowired
	private IEventTrackingFacade eventTrackingFacade;
	/**
	 * Holds the predicates that decide early exit, failure and the multiple-crowd check. Because
	 * the decisions live there, this class only branches on their answers.
	 */
	@Autowired
	private IHitApplicationServiceTraceable hitApplicationServiceTraceable;
	/**
	 * Supplies the maximum processing count for a run. reviewingHIT(Long) uses it to decide
	 * whether the run has processing issues.
	 */
	@Autowired
	private RunRecordProcessingRetryService processingRetryService;
	
	/**
	 * Acts only on COMPLETED runs. The recursive restart is tried first, and the composite
	 * detachment runs only when the recursive processor returns null. Runs in any other status are
	 * only logged.
	 */
	@Override
	public void onForceRestartRun(String runUUID, String username,
			boolean forceRecursive) {
		
		// The description and its attributes are requested with the run, because the branches
		// below read run and campaign data.
		Run run = runService.getByUUID(runUUID, "description", "description.attributes");
		
		logger.debug("Run #{} is force-restarted", runUUID);
		
		if (run.getStatus() == RunStatusEnum.COMPLETED) {
			boolean result = processRecursiveCampaign(run, username, forceRecursive);
			if (!result) {
				// Only COMPOSITE campaigns get a fallback. Every other campaign type ends here
				// with nothing more done.
				switch (run.getCampaign().getType()) {
				case COMPOSITE:
					processCompositeCampaign(run);
					break;
				default:
					break;
				}
			}
		}
	}
	

	@Override
	public List<CustomQualification> getAllCustomQualifications(License license, boolean sandbox) {
		return clientFactory.getClient(license, sandbox).getAllCustomQualifications(license);
	}
	
	/**
	 * noRollbackFor keeps a WebServiceException from the remote query from marking the surrounding
	 * transaction for rollback. The exception still reaches the caller.
	 */
	@Override
	@Transactional(noRollbackFor = WebServiceException.class) 
	public List<QualificationDTO> getQualificationsForQualificationType(String qualificationTypeId, License license, boolean sandbox) {
		return clientFactory.getClient(license, sandbox).getQualificationsForQualificationType(qualificationTypeId);
	}

	/**
	 * Returns true only when assignments were actually fetched and saved. Every guard returns
	 * false, and the checks run in this order: task exists and is retrievable, no active hit job,
	 * status not final, then license match and fresh status.
	 */
	@Override
	@PerformanceMetric(value = "HitApplicationService.retrieveEndpointTaskAssignments")
	public boolean retrieveEndpointTaskAssignments(final String endpointTaskNativeId, final License processingLicense) {
		logger.trace("Assignment retrieval for task #{}", endpointTaskNativeId);
		EndpointTask endpointTask = endpointTaskService.getByNativeId(endpointTaskNativeId);
		if (!isRetrievalPossible(endpointTask, endpointTaskNativeId)) {
			return false;
		}
		
		// A task that is not yet linked to a hit skips the job check entirely. A null count is
		// treated the same as zero.
		if (endpointTask.getAwsHit() != null) {
			Long id = endpointTask.getAwsHit().getId();
			Assert.notNull(assignmentForHitJobService, "AssignmentForHitJobService bean cannot be null!");
			Long countOfActiveAssignmentForHitJobsOnHit = assignmentForHitJobService.getCountOfJobs(id);
			if ((countOfActiveAssignmentForHitJobsOnHit != null) 
					&& (countOfActiveAssignmentForHitJobsOnHit != 0)) {
				return false;
			}
		}
		
		// REVIEWABLE and DISPOSED tasks are checked here against the stored status, before any
		// remote refresh happens.
		if (endpointTask.getStatus() == EndpointTaskStatusEnum.REVIEWABLE ||
				endpointTask.getStatus() == EndpointTaskStatusEnum.DISPOSED) {
			return false;
		}
		
		// With different licenses the && short-circuits, so no remote status refresh happens and
		// the flag stays false. The flag is true only when the licenses match and
		// updateEndpointTaskStatus copied a fresh status.
		boolean equalLicenses = processingLicense.getUuid().equals(endpointTask.getCrowd().getLicense().getUuid());
		boolean relatedToMultipleCrowds = equalLicenses && updateEndpointTaskStatus(endpointTask, processingLicense);
		
		if (hitApplicationServiceTraceable.isNotRelatedToMultipleCrowds(relatedToMultipleCrowds)) {
			saveNewTaskAssignments(processingLicense, endpointTask);
			
			return true;
		}
		
		eventTrackingFacade.warnRelatedToMultipleCrowds(endpointTask, processingLicense, logger);
		return false;
	}

    /**
     * A missing task is logged as an error, while a paused or resuming run is silently skipped.
     * Any non-null distribution status, whatever its value, also blocks retrieval.
     */
    private boolean isRetrievalPossible(EndpointTask endpointTask, final String endpointTaskNativeId) {
        if (endpointTask == null) {
            logger.error("Retrieved endpoint task for #{} does not exist in database.", endpointTaskNativeId);
            return false;
        }
        Run run = endpointTask.getRun();
        if (RunStatusEnum.PAUSE_AND_RESUME_STATUSES.contains(run.getStatus())) {
            return false;
        }
        
        EndpointTaskDistributionStatusEnum distrStatus = endpointTask.getDistributionStatus();
		if (distrStatus != null) {
            return false;
        }
        
        return true;
    }

	/**
	 * The three bulk status updates below each commit in their own transaction, independent of the
	 * caller's transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateLinkedTasksToReviewable(boolean sandbox) {
		hitService.updateHitsToReviewableStatus(sandbox);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateNotLinkedTasksToReviewable(boolean sandbox) {
		reviewableHitMarkingService.updateNotLinkedHits(sandbox);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateTasksToCompleting(boolean sandbox) {
		hitService.updateHitsToCompletingStatus(sandbox);
	}
	
	/**
	 * Fetches the remote copy of the task and always copies its expiration date. It returns true
	 * only when the status and review status were copied as well. A null remote copy returns false
	 * and nothing is saved.
	 */
	private boolean updateEndpointTaskStatus(final EndpointTask endpointTask, final License license) {
		Boolean sandbox = endpointTask.isSandboxInd();
		EndpointTask freshData = clientFactory.getClient(license, sandbox).getEndpointTask(endpointTask.getNativeId());
		boolean result = false;
		if (freshData != null) {
			endpointTask.setExpirationDate(freshData.getExpirationDate());
			// Don't mark the task reviewable while its expiration date still needs adjustment
			boolean adjustmentRequired = expirationDateAdjustmentService.isExpirationDateAdjustmentRequired(endpointTask);
			// The adjustment branch reads getAwsHit().getId(), so it needs a linked hit. It
			// returns false, which keeps retrieval from proceeding on this pass.
			if (adjustmentRequired) {
				long linkedHitId = endpointTask.getAwsHit().getId();
				expirationDateAdjustmentService.adjustTaskExpirationDate(endpointTask.getId(), linkedHitId);
				expirationDateAdjustmentService.extendAdjustedTask(endpointTask, endpointTask.getAwsHit());
				logger.debug("Skipping task '{}' mark as REVIEWABLE because of expiration date adjustment", endpointTask.getNativeId());				
			} else {
				logger.debug("Update endpoint task #{} status with value {}", endpointTask.getNativeId(), freshData);
				endpointTask.setStatus(freshData.getStatus());
				endpointTask.setReviewStatus(freshData.getReviewStatus());
				result = true;
			}
			// Saved in both branches, so the adjusted expiration date or the copied status is kept
			// either way.
			endpointTaskService.save(endpointTask);
		}
		
		return result;
	}
	
	/**
	 * Duplicates and order are kept, one id per assignment. The result is used as the set of lock
	 * keys.
	 */
	private Collection<String> getAssignmentWorkerIds(Collection<AwsHitAssignment> assignments) {
		Collection<String> workerIds = new ArrayList<>(assignments.size());
		for (AwsHitAssignment assignment : assignments) {
			workerIds.add(assignment.getWorkerNativeId());
		}
		
		return workerIds;
	}

	/**
	 * Runs in its own transaction. It returns false when the traceable check says to exit or when
	 * result processing fails. It returns true when there is no rule, when the HIT is sent to
	 * review, or when processing finishes.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@PerformanceMetric(value = "HitApplicationService.processReviewableHIT")
	public boolean processReviewableHit(final Long hitId, final boolean forceReprocessing) {
		long time = System.currentTimeMillis();
		AwsHit hit = hitService.fetchByIdExclusive(hitId);
		// A HIT that is not expired yet has no assignments is reported and refreshed from the
		// store. Processing then continues with the refreshed state.
		if (hitApplicationServiceTraceable.notExpiredHitEmptyAssignments(hit)) {
			eventTrackingFacade.errorNotExpiredHitEmptyAssignments(hit, logger);
			hitService.refresh(hit);
		}
		// Rework HITs keep their assigned worker, and every other HIT has it cleared before
		// processing.
		if (!hit.isRework()){
			hit.setAssignedWorkerId(null);	
		}
		
		// The empty-string fallback only feeds log lines. The activity loop below still reads the
		// endpoint task's native id directly for every assignment.
		String nativeId = hit.getEndpointTask() != null ? hit.getEndpointTask().getNativeId() : "";
		Run run = hit.getRun();
		
		if (hitApplicationServiceTraceable.shouldExit(forceReprocessing, run)) {
			eventTrackingFacade.warnShouldExit(hit, run, logger);
			return false;
		}
		String oldHitId = hit.getUuid();
		Object[] hitLogParams = new Object[] {oldHitId, hitId, nativeId};
		logger.debug("Processing of reviewable hit {} ({} , {}) started", hitLogParams);
		Question question = run.getQuestion();
		BusinessRule goldRule = null;
		// The gold rule is picked up only for runs whose description marks them as gold runs. It
		// is executed later, after the main rule results are processed.
		if(run.getDescription().getGoldRun()){
			goldRule = question.getGoldAdjudicationRule();
		}
		BusinessRule rule;
		Collection<AwsHitAssignment> assignments;
		// Qualification runs ask the assignment service for SUBMITTED and REJECTED assignments.
		// Other runs use every assignment attached to the HIT.
		if (run.isQualification()) {
			rule = question.getQualificationRule();
			assignments = assignmentService.getByHitId(hit.getId(), 
					AwsHitAssignmentProcessingStatus.SUBMITTED, AwsHitAssignmentProcessingStatus.REJECTED);
		} else {
			rule = question.getAdjudicationRule();
			assignments = hit.getAwsHitAssignments();
		}
		// A missing rule is reported as success, so callers treat the HIT as handled and do not
		// count a failure.
		if (rule == null) {
			logger.debug("Rule is absent for hit {} ({} , {}), processing aborted", hitLogParams);
			return true;
		}
		
		boolean sandboxInd = hit.getSandboxInd();
		
		// Activity is logged for every assignment, but only those with needSync false go on to
		// rule processing. Assignments created by processAssignment start with needSync true.
		Set<AwsHitAssignment> assignmentsToProcess = new HashSet<>();
		
		Map<String, WorkerActivityContainerDTO> assignmentActivityMap = new HashMap<>();
		for (AwsHitAssignment assignment : assignments) {
			WorkerDTO workerDTO = workerService.createOrReturnWorkerDTO(assignment.getWorkerNativeId(),
					hit.getEndpointTask().getNativeId(), hit.getSandboxInd());
			
			WorkerActivityContainerDTO activityContainerDTO = workerActivityLogService.save(
					run,
					workerDTO,
					hit,
					question,
					assignment,
					false, 0.0);
			// The total is updated straight after each save. The saved container is also kept per
			// assignment id so the result processors can update the same records later.
			workerActivityLogService.updateTotal(run.getUuid(), 
					assignment.getWorkerNativeId(), 
					assignment.getAssignmentId(), activityContainerDTO, false);
			assignmentActivityMap.put(assignment.getAssignmentId(), activityContainerDTO);
            
            if (!assignment.isNeedSync()) {
				assignmentsToProcess.add(assignment);
			}
		}		
		// Review applies only when the rule text contains neither the setReviewing(true) nor the
		// setModeration(true) call, the question has a non-null, non-zero auto-processing delay,
		// and the HIT is REVIEWABLE. In that case the HIT goes to reviewing and no rule runs.
		if(!rule.getContent().contains(".setReviewing(true);") && !rule.getContent().contains(".setModeration(true);") && question.getAutomaticallyProcessed() != null && question.getAutomaticallyProcessed() != 0 && hit.getProcessingStatus() == AwsHitProcessingStatusEnum.REVIEWABLE) {
			logger.debug("Sending hit {} ({} , {}) to reviewing mode, processing cancelled", hitLogParams);
			reviewingHIT(hit, question, sandboxInd);
			return true;
		}
		// update retracting assignments
		processRetractingAssignmnents(assignmentsToProcess, run);
		
		Set<AwsHitAssignment> activeAssignments = getActiveAssignments(assignmentsToProcess, forceReprocessing);
		
		Set<String> workerIds = new HashSet<>();
		for (AwsHitAssignment assignment : activeAssignments) {
			workerIds.add(assignment.getWorkerNativeId());
		}
		logger.debug("Hit: {}, Workers : {}", hitId,workerIds);
		
		// The context is built from the filtered active set only, so completed and retracted
		// assignments are hidden from the rule.
		RuleContext ruleContext = ruleContextBuilder.prepareRuleContext(question, hit, activeAssignments, rule);
		
	
		logActiveAssignments(activeAssignments);
		
		logger.debug("Prepare rule context for hit {} takes {} ms", hitId, (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		// A rule failure is reported but not rethrown. Result processing still runs on whatever
		// state the context holds.
		try{
			ruleExecutor.executeRules(ruleContext);
		} catch(Exception e){
			eventTrackingFacade.errorHitRuleProcessingException(hit.getId(), ruleContext.getRule().getId(), e, logger);
		}
		logger.debug("Rule execution for hit {} takes {} ms", hitId, (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

		boolean processed = processRuleResults(ruleContext, assignmentActivityMap, forceReprocessing);
		logger.debug("Rule result processing for {} takes {} ms", hitId, (System.currentTimeMillis() - time));
		if (hitApplicationServiceTraceable.isProcessFailed(processed)) {
			eventTrackingFacade.errorHitRuleProcessingFailed(hit.getId(), logger);
			return false;
		}
		// the gold rule runs on the same answers to derive new gold questions
		if(!forceReprocessing && goldRule != null){
			RuleContext ruleContextGold = new RuleContext(goldRule, sqcService);
			ruleContextGold.setQuestion(question);
			ruleContextGold.setSandboxInd(sandboxInd);
			ruleContextGold.setHit(hit);
			ruleContextGold.setRun(hit.getRun());
			ruleContextGold.setAnswers(ruleContext.getAnswers());
			ruleContextGold.setAssigments(ruleContext.getAssignments());
			ruleContextGold.setApproved(ruleContext.getApproved());
			
			ruleExecutor.executeRules(ruleContextGold);
			processCalculatedGoldAnswers(ruleContextGold);
		}
		// Streamable means the HIT ended DONE or REVIEWING, or has at least one assignment ready
		// to stream. Only then, and only when not forced, is a processing event created for the
		// run.
		boolean streamableHit = hit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE
			|| hit.getProcessingStatus() == AwsHitProcessingStatusEnum.REVIEWING
			|| hit.hasReadyToStreamAssignment();
		
		if (!forceReprocessing && streamableHit) {
			hitProcessingEventService.create(run.getUuid());
		}
		logger.debug("End processing HIT: {}",hit.getId());
		
		return true;
	}

	/**
	 * Trace level logs the compact trace strings. Any other level hands the set to the debug call,
	 * which the logger drops if debug is off.
	 */
	private void logActiveAssignments(Set<AwsHitAssignment> activeAssignments) {
		if (logger.isTraceEnabled()) {
			List<String> traceData = activeAssignments.stream().map(AwsHitAssignment::toTraceString)
					.collect(Collectors.toList());
			logger.trace("Active assignments for rule processing : {}", traceData);
		} else {
			logger.debug("Active assignments for rule processing : {}", activeAssignments);
		}
	}

	/**
	 * Forced reprocessing selects the processor's forced variant, and otherwise the normal variant
	 * is used. The boolean it returns decides the caller's failure branch.
	 */
	private boolean processRuleResults(RuleContext ruleContext,
			Map<String, WorkerActivityContainerDTO> assignmentActivityMap, boolean forceReprocessing) {
		boolean processed;
		if (forceReprocessing) {
			processed = ruleResultProcessor.processForcedRuleResults(ruleContext, assignmentActivityMap);
		} else {
			processed = ruleResultProcessor.processRuleResults(ruleContext, assignmentActivityMap);
		}
		return processed;
	}
	
	/**
	 * Collects the RETRACTING assignments, with empty-string map values, and asks the streaming
	 * service to approve them. They are marked RETRACTED only when no approval result is false. An
	 * empty result map counts as success.
	 */
	private void processRetractingAssignmnents(Set<AwsHitAssignment> assignmnents, Run run){
		Map<AwsHitAssignment, String> retractingAssignments = new HashMap<>();
		for (AwsHitAssignment assignment : assignmnents) {
			if(assignment.getRetractionStatus() == AwsHitAssignmentRetractionStatus.RETRACTING){
				retractingAssignments.put(assignment, "");
			}
		}
		
		boolean approved = false;
		boolean isSandbox = run.isSandboxInd();
        Map<String, Boolean> approvalResults = multipleEndpointStreamingService.approveAssignments(retractingAssignments,
                isSandbox);
			Set<String> failedApprovals = filterFailedResults(approvalResults);
            if (failedApprovals.isEmpty()) {
                approved = true;
			}
		
		if(approved){
			// Each assignment is marked and has its activity log approved one at a time, and then
			// all of them are saved in one call.
			for (AwsHitAssignment assignment : retractingAssignments.keySet()) {
				assignment.setRetractionStatus(AwsHitAssignmentRetractionStatus.RETRACTED);
				logger.debug("Marked RETRACTING assignment #{} as RETRACTED", assignment.getAssignmentId());
				
				workerActivityLogService.approveRetractedAssignmentInActivityLog(assignment, run);
			}
			hitService.saveOrUpdate(retractingAssignments.keySet());
		}
	}
	
	/**
	 * Returns false only when the step's business process is inactive, in which case the run is
	 * stopped. Non-composite runs return true without any transition.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@PerformanceMetric(value = "HitApplicationService.processCompositeCampaign")
	public boolean processCompositeCampaign(final String runUUID, final String username) {
		boolean transitioned = true;
		Run run = runService.getByUUID(runUUID, "description", "description.attributes");
		if (run.isComposite()) {
			if (runService.isInactiveBusinessProcessStep(runUUID)) {
				logger.info("Step {} will be stopped because its BP is inactive", runUUID);
				runService.changeStatusForInactiveRun(runUUID);
				transitioned = false;
			} else {
				stepTransitionService.performTransition(run.getId(), false, username);
			}
		}
		return transitioned;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void processBonusForCompletedCampaign(final String runUUID) {
		Run run = runService.getByUUID(runUUID);
		if(run.getStatus() == RunStatusEnum.COMPLETED && ExecutingTypeEnum.HUMAN == run.getExecutingType()) {
			ruleResultProcessor.processBonusForCompletedCampaign(run);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void processCompleteRunIfReady(final String runUUID) {
		Run run = runService.getByUUID(runUUID);
		runCompletionService.completeFinishedRun(run);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void processRecursiveRun(final String runUUID) {
		Run run = runService.getByUUID(runUUID);
		recursiveResultProcessor.processRecursiveCampaign(run, null, false);
	}

	/**
	 * Disposes the tasks remotely first. forceEndHits then reads each task's status as the
	 * disposal left it and returns those that are still not DISPOSED.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public List<EndpointTask> endHITs(Collection<EndpointTask> endpointTasks, Run run, final String operationType) {
		multipleEndpointStreamingService.disposeEndpointTasks(endpointTasks, operationType, run.isSandboxInd());
		return forceEndHits(endpointTasks);
	}

	/**
	 * For each DISPOSED task, its hits move to FORCE_ENDED, but only those currently in a
	 * force-endable status. Any other task is returned to the caller untouched.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public List<EndpointTask> forceEndHits(final Collection<EndpointTask> endpointTasks) {
		List<EndpointTask> notDisposed = new ArrayList<>();
		for (EndpointTask endpointTask : endpointTasks) {
			if (endpointTask.getStatus() == EndpointTaskStatusEnum.DISPOSED) {
				hitService.updateHitStatusByEndpointTaskId(endpointTask.getId(), 
						AwsHitProcessingStatusEnum.FORCE_ENDED, AwsHitProcessingStatusEnum.FORCENDABLE_STATUSES);
			} else {
				notDisposed.add(endpointTask);
			}
		}
		return notDisposed;
	}
	
	/**
	 * Resets every hit's next-step markers before recursing. It returns true when the recursive
	 * processor produced a non-null result.
	 */
	private boolean processRecursiveCampaign(final Run run, final String username, final boolean forceRecursive) {
		resetAdvancedNextStep(run);
		return recursiveResultProcessor.processRecursiveCampaign(run, username, forceRecursive) != null;		
	}

	/**
	 * Children are stored as a comma-separated list of UUIDs. For example, children "c1,c2" where
	 * c1 has parents "p1,p2" makes p1 and p2 each replace "c1" with "". The run's own children
	 * field is then cleared.
	 */
	private void processCompositeCampaign(final Run run) {
		resetAdvancedNextStep(run);
		String uuids = run.getChildrenRunUUID();
		if (uuids != null) {
			String[] split = uuids.split(",");
			for (String childUuid : split) {
				Run child = runService.getByUUID(childUuid);
				String parentUuids = child.getParentRunUUID();
				if (parentUuids != null) {
					String[] parentSplit = parentUuids.split(",");
					for (String parentUuid : parentSplit) {
						Run parentRun = runService.getByUUID(parentUuid);
						parentRun.modifyParentUUID(child.getUuid(), "");
					}
				}
			}
		}
		logger.info("Run #{} children {} were removed from their parents", run.getUuid(), uuids);
		run.setChildrenRunUUID(null);
	}

	/**
	 * Clears the advanced next step on every hit of the run and sets the step count back to the
	 * run's block size.
	 */
	private void resetAdvancedNextStep(final Run run) {
		List<AwsHit> hits = hitService.getByRunId(run.getId());
		for (AwsHit hit : hits) {
			hit.setAdvancedNextStep(null);
			hit.setAdvancedNextStepCount(run.getBlockSize());
		}
	}
	
	/**
	 * For each answer context marked gold, the identifier has its check suffix stripped and is
	 * mapped to the approved answer. That answer is also written as the correct input value on
	 * every worker answer. A repeated identifier keeps the last answer. A new gold question is
	 * created only when the map is not empty.
	 */
	private void processCalculatedGoldAnswers(final RuleContext ruleContext){
		Map<String,String> calculatedGoldAnswers = new HashMap<>();

		for(RuleQuestionContext rqc: ruleContext.getAnswers()){
			if(rqc.isQuestionMarkedAsGold()){
				String id = (rqc.getIdentifier() != null ? rqc.getIdentifier() : "").replaceAll(CHECKABLE_PATTERN, "$1");
				String answer = rqc.getApprovedAnswer();
				calculatedGoldAnswers.put(id, answer);
				
				for(AwsHitAssignmentAnswer a : rqc.getAnswers()){
                    a.setCorrectInputValue(answer);	
				}
			}
		}
		
		if (!calculatedGoldAnswers.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Determine new gold question: {}", calculatedGoldAnswers.size());
			}

			hitTemplateContentService.createNewGoldQuestion(calculatedGoldAnswers, ruleContext.getRun()
					.getCampaign().getUuid(), ruleContext.isSandboxInd(), false, ruleContext.getHit(), false);
		}
	}

	/**
	 * Splits the amount evenly across the worker's activity logs in the run, so 3.00 over 4 logs
	 * gives 0.75 per assignment. It stops at the first non-blank error and returns it, and awards
	 * already made stay in place. With no logs the loop never runs and null is returned.
	 */
	@Override
	public String awardWorkerForRun(final String runUUID, 
			final Worker worker, final Double amount, 
			final String currencyCode, final boolean sandBox,
			final String reason, final Long campaignId) {
		List<WorkerActivityLog> activityLogs = workerActivityLogService.getByRunUUID(runUUID, worker.getNativeWorkerId());
		Double bonus = Double.valueOf(amount / activityLogs.size());
		for (WorkerActivityLog activityLog : activityLogs) {			
			String error = multipleEndpointStreamingService.awardWorkerForAssignment(runUUID,
					worker, activityLog.getAssignmentId(), 
					bonus, currencyCode, sandBox, reason, campaignId);
			if (StringUtils.isNotBlank(error)) {
				return error;
			}
		}
		return null;
	}
	
	@Override
	public void extendHIT(AwsHit hit, int extendCount, long extendHitTime) {
		// At least one of the two increments must be non-zero, and both zero throws
		// IllegalArgumentException.
		if (extendCount == 0 && extendHitTime == 0) {
			throw new IllegalArgumentException("Assignment and time increments equal to zero for AwsHit " + hit.getId());
		}
		logger.debug("Extending HIT {} by +{} assignment(s), +{} millis",
				new Object[] { hit, extendCount, extendHitTime });
		EndpointTask task = hit.getEndpointTask();
		Crowd crowd = task.getCrowd();
		boolean sandbox = hit.getRun().isSandboxInd();
		ExtendHitContext context = new ExtendHitContext();
		context.setRun(hit.getRun());
		context.setMaxAssignmentsIncrement(extendCount);
		// Milliseconds become whole seconds by integer division, so 90500 ms extends the
		// expiration by 90 s.
		context.setExpirationIncrementInSeconds(extendHitTime / 1000L);
		context.setEndpointTask(task);
		context.setItems(dataItemService.getByHitId(hit.getId()));
		boolean result = clientFactory.getClient(crowd, sandbox).extendHIT(context);
		// On success the hit and task assignment counts grow by extendCount, the HIT goes back to
		// SUBMITTED with its attempt count reset, and the task becomes ASSIGNABLE with a new
		// extend token. A failed remote extend throws.
		if (result) {
			logger.debug("Extended HIT {} successfully", hit);
			hit.setAssignments(hit.getAssignments() + extendCount);
			int newMaxAssignments = task.getMaxAssignments() + extendCount;
			task.setMaxAssignments(newMaxAssignments);
			hit.setProcessingStatus(AwsHitProcessingStatusEnum.SUBMITTED);
			task.setStatus(EndpointTaskStatusEnum.ASSIGNABLE);
			hit.setProcessesAttemptCount(0);
			task.setExtendToken(UUIDUtils.generateUUID());
			hitService.saveOrUpdate(hit);
		} else {
			throw new IllegalArgumentException("Failed to extend AwsHit " + hit.getId());
		}
	}

	@Override
	public boolean reviewingHIT(AwsHit hit, Question question, boolean isSandbox) {
		// The default delay is one day in milliseconds: 24*60*60*1000 = 86,400,000.
		Long AUTOMATICALLY_PROCESSING_DELAY_DEFAULT_VALUE = 24 * 60 * 60 * 1000L; 
		boolean isAllEndpointTasksReviewing = multipleEndpointStreamingService.reviewingEndpointTask(hit.getEndpointTask(), isSandbox);
		// The HIT changes only when every endpoint task went into reviewing. Manual review then
		// begins at now plus the question's delay, or plus one day when that delay is null or
		// zero.
		if (isAllEndpointTasksReviewing) {
			logger.debug("Reviewing HIT {}", hit.getId());
			hit.setProcessingStatus(AwsHitProcessingStatusEnum.REVIEWING);
			Long autoApprovalDelay = question.getAutomaticallyProcessed();
            if (autoApprovalDelay == null || autoApprovalDelay == 0L) {
				autoApprovalDelay = AUTOMATICALLY_PROCESSING_DELAY_DEFAULT_VALUE;
			}
			hit.setManualReviewBeginTime(System.currentTimeMillis() + autoApprovalDelay);
			hitService.saveOrUpdate(hit);
		}
		
		return isAllEndpointTasksReviewing;
	}
	
	/**
	 * Moves a reviewed HIT on, based on the remote task state. A missing license sets the task to
	 * ERROR, flags the run once with a single issue e-mail, and returns early. Otherwise the task
	 * is updated and saved, and the run's processing-issue flag is recomputed.
	 */
	@Override
	public void reviewingHIT(Long hitId) {
		AwsHit hit = hitService.getById(hitId);
		EndpointTask endpointTask = hit.getEndpointTask();
		Run run = hit.getRun();
		License license = licenseService.getByUUID(endpointTask.getCrowd().getLicense().getUuid());
		if (license == null){
			logger.warn("License are null for endpoint task (id={}), run uuid={}. Hit will be force ended and processesAttemptCount will be set to 24.", hitId, run.getUuid());
			endpointTask.setStatus(EndpointTaskStatusEnum.ERROR);
			endpointTaskService.save(endpointTask);
			
            if (!run.isHasProcessingIssues()) {
                run.setHasProcessingIssues(true);
                notificationSendingService.sendEmailProcessingIssues(run.getUuid());
				runService.save(run);
			}
			
			return;
		}
		
		IClient client = clientFactory.getClient(endpointTask.getCrowd(), endpointTask.isSandboxInd());

		EndpointTask freshData = client.getEndpointTask(endpointTask.getNativeId());
		
        // The branches are checked in order. Missing or ERROR remote data sets ERROR. A locally
        // REVIEWABLE task sends the HIT to COMPLETING. A remote DISPOSED copies that status.
        // Anything else re-requests reviewing from the endpoint.
        if (freshData == null || EndpointTaskStatusEnum.ERROR == freshData.getStatus()) {
			endpointTask.setStatus(EndpointTaskStatusEnum.ERROR);
		} else if (endpointTask.getStatus() == EndpointTaskStatusEnum.REVIEWABLE) {
			hit.setProcessingStatus(AwsHitProcessingStatusEnum.COMPLETING);
			hit.setProcessesAttemptCount(0);
			hitService.saveOrUpdate(hit);
        } else if (freshData.getStatus() == EndpointTaskStatusEnum.DISPOSED) {
            endpointTask.setStatus(EndpointTaskStatusEnum.DISPOSED);
        } else {
            boolean repeatFlag = true;
            int repeatCounter = 0;
            // Retries only on ServiceUnavailableException, sleeping 1 s after each failure. The
            // loop stops once the counter passes 10, which allows at most 11 attempts. Other
            // exceptions propagate.
            while (repeatFlag) {
                try {
                    client.reviewing(Arrays.asList(endpointTask.getNativeId()), true);
                    repeatFlag = false;
                } catch (ServiceUnavailableException sue) {
                    repeatCounter++;
                    ThreadUtils.sleep(1000L);
                    if (repeatCounter > 10) {
                        repeatFlag = false;
                    }
                    if (logger.isWarnEnabled()) {
                        logger.warn("ServiceUnavailableException occurred during hit status update, hit {}", endpointTask.getNativeId());
                    }
                }
            }
            
		}
		
		endpointTaskService.save(endpointTask);
		
        int retryThreshold = processingRetryService.getMaximumProcessingCount(run);
        // The run is saved only when the over-processed result differs from its stored flag. The
        // issue e-mail goes out only when the flag turns on.
        boolean isOverProcessed = !hitService.getOverProcessed(Collections.singletonList(run), retryThreshold).isEmpty();
        if (isOverProcessed != run.isHasProcessingIssues()) {
            run.setHasProcessingIssues(isOverProcessed);
            if (isOverProcessed) {
                notificationSendingService.sendEmailProcessingIssues(run.getUuid());
            }
            runService.save(run);
        }
	}
	
	/**
	 * For every current and removed assignment, this method counts right and wrong gold answers
	 * and derives accept, reject, reward and liability, then writes the worker stats and total
	 * cost. initAnswerComparator must run first because comparators are looked up by answer
	 * identifier.
	 */
	@Override
	public void updateWorkerActivityLogRecord(RuleContext ruleContext,
			Map<String, WorkerActivityContainerDTO> assignmentActivityMap) {
		ruleContext.initAnswerComparator();
			
		List<RuleAssigmentContext> assignments = new ArrayList<>();
		assignments.addAll(ruleContext.getAssignments());
		assignments.addAll(ruleContext.getRemovedAssignments());
		
		for (RuleAssigmentContext rac : assignments) {
			int rightGoldAnswers = 0;
			int wrongGoldAnswers = 0;
			int accept = 0;
			int reject = 0;
			double reward = 0.0;
			double liability = 0.0;
			for (RuleQuestionContext rqc : ruleContext.getAnswers()) {
				if (rqc.isGoldQuestion()) {				
					boolean neutral = false;

					// A gold answer that matches any neutral answer is not counted at all, neither
					// right nor wrong.
					for (String neutralAnswer : ruleContext.getGoldNeutralAnswers()) {
						if (rac.hasValue(rqc.getIdentifier(), neutralAnswer) != 0) {
							neutral = true;
							break;
						}
					}

					if (!neutral) {
						String id = rqc.getIdentifier();
						IAnswerComparator comparator = ruleContext.getAnswerComparator(id);
						// Counter-aware comparators may add several right or wrong answers for one
						// question. Other comparators add exactly one, right when hasValue against
						// the known value is non-zero.
						if (comparator instanceof IAnswerCounterAware) {
							IAnswerCounter counter = ((IAnswerCounterAware) comparator)
									.createAnswerCounter(id, rqc.getInAdvanceKnownValue(), rac.getValue(id));
							rightGoldAnswers += counter.getRightAnswers();
							wrongGoldAnswers += counter.getWrongAnswers();

						}  else if (rac.hasValue(rqc.getIdentifier(), rqc.getInAdvanceKnownValue()) != 0) {
							rightGoldAnswers++;
						} else {
							wrongGoldAnswers++;
						}
					}
				}
			}
			
			AwsHitAssignment assignment = rac.getAssignment();
			Worker worker = rac.getWorker();
			Run run = ruleContext.getRun();
			// APPROVED and SUBMITTED both count as accepted and are priced. Liability is
			// calculated only when the worker has an endpoint driver id, and otherwise stays 0.0.
			if (assignment.getStatus() == AwsHitAssignmentProcessingStatus.APPROVED 
					|| assignment.getStatus() == AwsHitAssignmentProcessingStatus.SUBMITTED) {
				accept = 1;
				
				reward = assignmentPriceService.getAssingmentPrice(assignment);
				
				String driverId = worker.getEndpointDriverId();
                if (driverId != null) {
					Question question = run.getQuestion();
					Set<QualificationRequirement> requirements = qualificationService.getQualificationRequirementsByRun(run.getUuid());
					int sizeMasterQualificationRequired = QualificationUtil.getSizeMasterQualificationRequired(requirements);
					liability = assignmentRetrievalService.calculateLiability(
							reward, driverId, question.getMaxAssignments(), sizeMasterQualificationRequired);
				}
			}
			if (assignment.getStatus() == AwsHitAssignmentProcessingStatus.REJECTED) {
				reject = 1;
			}
			
			WorkerDTO workerDTO = new WorkerDTO(worker.getId(), worker.getNativeWorkerId());
			workerActivityLogService.updateWorkerStats(run, 
					workerDTO, 
					ruleContext.getHit(), 
					ruleContext.getQuestion(), 
					assignment, 
					rightGoldAnswers, 
					wrongGoldAnswers, 
					accept, 
					reject, 
					reward, 
					liability,
					assignmentActivityMap.get(assignment.getAssignmentId()),
					true);
			workerActivityLogService.updateTotalCost(assignment.getAssignmentId());
		}
	}
	
	/**
	 * Only current assignments are post-processed here. Removed assignments are not included,
	 * unlike the two stats updates next to this method.
	 */
	@Override
	public void postProcessWorkerStats(RuleContext ruleContext, IWorkerStatsPostProcessor logProcessor, Map<String, WorkerActivityContainerDTO> assignmentActivityMap) {
		for (RuleAssigmentContext rac : ruleContext.getAssignments()) {
			AwsHitAssignment assignment = rac.getAssignment();
			WorkerActivityContainerDTO activityDTO = assignmentActivityMap.get(assignment.getAssignmentId());
			workerActivityLogService.postProcessWorkerStats(ruleContext.getRun(), rac.getWorker(), assignment, logProcessor, activityDTO);
		}
	}
	
	@Override
	public void updateWorkerMajorityStats(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> assignmentActivityMap) {
		List<RuleAssigmentContext> assignments = new ArrayList<>();
		assignments.addAll(ruleContext.getAssignments());
		assignments.addAll(ruleContext.getRemovedAssignments());
		for (RuleAssigmentContext rac : assignments) {
			AwsHitAssignment assignment = rac.getAssignment();
			workerActivityLogService.updateMajorityStats(ruleContext.getRun(), 
					rac.getWorker(), 
					assignment, 
					ruleContext.getHitQuestions(), 
					ruleContext.getQuestion().getAnswers(),
					ruleContext,
					assignmentActivityMap.get(assignment.getAssignmentId()));
		}
	}
	
	/**
	 * Majority statistics are skipped when the context property parses as true through
	 * BooleanUtils, for example "true", "yes" or "on". No assignments also means nothing to do.
	 */
	@Override
	public void updateWorkersMajorityStatistics(final RuleContext ruleContext) {
		Object majorityCalculationsDisabledFlag = ruleContext
				.getProperty("SUPPRESS_MAJORITY_STATISTICS_CALCULATION_FLAG");
		if (!BooleanUtils.toBoolean(majorityCalculationsDisabledFlag != null ? majorityCalculationsDisabledFlag.toString() : null)) {
			ruleContext.initAnswerComparator();
			List<RuleAssigmentContext> assignments = new ArrayList<>();
			assignments.addAll(ruleContext.getAssignments());
			assignments.addAll(ruleContext.getRemovedAssignments());
			
			if (assignments.isEmpty()) {
				return;
			}
			
			Set<String> majority = ruleContext.majority();
			
			for (RuleAssigmentContext ctx : assignments) {
				// Assignments with no answers to check are skipped, which avoids dividing by zero.
				// For example, 3 matches out of 4 answers gives 75.0.
				int totalAnswersCount = ctx.getAssignment().getAnswersToCheck().size();
				if (totalAnswersCount > 0) {
					int matchesCount = ctx.hasValue(majority, Boolean.FALSE);
					double majorityPercent = matchesCount * 100.0 / totalAnswersCount;
					
					workerActivityLogService.updateWorkersMajorityStatistics(ruleContext.getRun(), 
							ctx.getWorker(), ctx.getAssignment().getAssignmentId(), majorityPercent);
				}
			}
		}
	}

	private WorkerMessage populateWorkerMessage(String nativeWorkerId, String subject, String message,
			MessageTypeEnum type, Double amount, Boolean sandboxInd, String hitId,
			User user) {
		return populateWorkerMessage(nativeWorkerId, subject, message, type, amount, sandboxInd, hitId, null, user);
	}

	/**
	 * When feedback is given, the message and the feedback are linked in both directions before
	 * the message is saved. The saved message is returned.
	 */
	private WorkerMessage populateWorkerMessage(String nativeWorkerId, String subject, String message,
			MessageTypeEnum type, Double amount, Boolean sandboxInd, String hitId, 
			WorkerFeedback workerFeedback, User user) {
		WorkerMessage workerMessage = new WorkerMessage();
		workerMessage.setNativeWorkerId(nativeWorkerId);
		workerMessage.setDate(new Date());
		workerMessage.setMessage(message);
		workerMessage.setSubject(subject);
		workerMessage.setMessageType(type);
		workerMessage.setAmount(amount);
		workerMessage.setSandboxInd(sandboxInd);
		workerMessage.setHitId(hitId);
		if (workerFeedback != null) {
			workerMessage.setWorkerFeedback(workerFeedback);
			workerFeedback.getWorkerMessages().add(workerMessage);
		}
		workerMessage.setSender(user);
		return workerMessageService.save(workerMessage);
	}

	/**
	 * Counters accumulate across all licenses into one result, starting from zero. The failed run
	 * ids returned by cleanLicense are not used here.
	 */
	@Override
	public synchronized EndpointCleanResult cleanMechanicalTurk(final Collection<License> licenses, final boolean sandbox) {
		EndpointCleanResult result = new EndpointCleanResult(0, 0);
		
		for(License license:licenses){
			cleanLicense(license, sandbox, result);
		}

		return result;
	}

	/**
	 * Every remote task up to Integer.MAX_VALUE is searched. Reviewable tasks are disposed and the
	 * rest are disabled. Failed tasks are traced to their runs, and the cleaned count is total
	 * minus failures, so 10 tasks with 2 failures counts 8 cleaned.
	 */
	private Set<Long> cleanLicense(final License license, final boolean sandbox, final EndpointCleanResult result) {
		Set<Long> failedCleaningRunIds = new HashSet<>();
		List<EndpointTask> tasks = clientFactory.getClient(license, sandbox).searchTasks(Integer.MAX_VALUE);
		logger.debug("Found {} HITs to clean from {}", tasks.size(), license.getUuid());
		if (CollectionUtils.isNotEmpty(tasks)) {
			Iterable<EndpointTask> tasksToDispose = tasks.stream()
					.filter(EndpointTaskPredicates.REVIEWABLE::apply).collect(Collectors.toList());
			
			Iterable<EndpointTask> tasksToDisable = tasks.stream()
					.filter(((Predicate<EndpointTask>) EndpointTaskPredicates.REVIEWABLE::apply).negate())
					.collect(Collectors.toList());
			
			Collection<EndpointTask> cleanFailers = cleanMechanicalTurk(license, sandbox, tasksToDisable, tasksToDispose);
			
			for (EndpointTask task : cleanFailers) {
				AwsHit hit = hitService.getHitByEndpointTaskAndUpdateLink(task);
				if (hit != null) {
					Long runId = hit.getRun().getId();
					failedCleaningRunIds.add(runId);
					logger.debug("Failed clean of task #{} prevented run #{} from completion",
							task.getNativeId(), runId);
				} else {
					logger.warn("Cannot find EndpointTask for failed HIT #{} on license #{}",
							task.getNativeId(), license.getUuid());
				}
			}
			
			int cleaned = tasks.size() - cleanFailers.size();
			result.setCleanedTasks(result.getCleanedTasks() + cleaned);
			result.setFailedTasks(result.getFailedTasks() + cleanFailers.size());
			Object[] params = new Object[] {license.getUuid(), cleaned, cleanFailers.size()};
			logger.info("Cleaning '{}': {} cleaned, {} failed", params);
		}
		return failedCleaningRunIds;
	}

	/**
	 * Disposal runs first, and tasks whose disposal failed are added to the single disable call. A
	 * task counts as failed only if its disable result is not true, and a missing result also
	 * counts as failed.
	 */
	private Collection<EndpointTask> cleanMechanicalTurk(License license, boolean sandbox, 
			Iterable<EndpointTask> tasksToDisable, Iterable<EndpointTask> tasksToDispose) {
		Collection<EndpointTask> failedDisposals = disposeTasks(tasksToDispose, license, sandbox);
		Iterable<EndpointTask> disabledTasks = Iterables.concat(tasksToDisable, failedDisposals);
		List<String> disabledIds = StreamSupport.stream(disabledTasks.spliterator(), false)
				.map(EndpointTask::getNativeId).collect(Collectors.toList());
		logger.debug("Disable hits {} ", disabledIds);
		Map<String, Boolean> disablingResult = clientFactory.getClient(license, sandbox).disableHITs(disabledIds);
		
		Collection<EndpointTask> failedDisables = new ArrayList<>();
		for (EndpointTask disabledTask : disabledTasks) {
			Boolean result = disablingResult.get(disabledTask.getNativeId());
			if (BooleanUtils.isTrue(result)) {
				processDisabledTask(license, sandbox, disabledTask);
			} else {
				failedDisables.add(disabledTask);
			}
		}
		return failedDisables;
	}

	/**
	 * Pulls the final submitted and rejected assignments of a disabled task and saves each one
	 * with an activity log, liability and answer initialisation. A ServiceUnavailableException is
	 * logged and the task is still marked DISPOSED. A task not found locally is left alone.
	 */
	private void processDisabledTask(License license, boolean sandbox, EndpointTask disabledTask) {
		IClient client = clientFactory.getClient(license, sandbox);
		EndpointTask endpointTask = endpointTaskService.getByNativeId(disabledTask.getNativeId());
		if (endpointTask != null) {
			AwsHit awsHit = endpointTask.getAwsHit();
			if (awsHit != null) {
				Run run = awsHit.getRun();
				try {
					List<AwsHitAssignment> assignmentsForHIT = client.getAssignmentsForHIT(disabledTask.getNativeId(), 
							new AssignmentStatus[] {AssignmentStatus.SUBMITTED, AssignmentStatus.REJECTED});
					AssignmentRefreshResult refreshResult = assignmentService.refreshAssignments(assignmentsForHIT);
					Collection<AwsHitAssignment> assignments = refreshResult.concatenateAssignments();					
					
					logger.debug("Persisting {} assignments for disabled HIT #{}", assignments.size(), disabledTask.getNativeId());
					for (AwsHitAssignment awsAssignment : assignments) {
						awsAssignment.setLicenseUUID(license.getUuid());
						AwsHitAssignment savedAssignment = assignmentRetrievalService.saveHitAssignment(endpointTask, awsAssignment);
						WorkerDTO workerDTO = workerService
								.createOrReturnWorkerDTO(savedAssignment.getWorkerNativeId(), endpointTask.getNativeId(), sandbox);
						String driverId = license.getEndpointConfig().getDriverId();
						// Liability uses the description's price for the task's crowd and the
						// driver id from the license's endpoint config. Master-qualification
						// requirements are counted from the run's requirements.
						Double amount = run.getDescription().getCrowdPrice(disabledTask.getCrowd());
						Question question = run.getCampaign().getQuestion();
						Set<QualificationRequirement> requirements = qualificationService.getQualificationRequirementsByRun(run.getUuid());
						int sizeMasterQualificationRequired = QualificationUtil.getSizeMasterQualificationRequired(requirements);
						double liability = assignmentRetrievalService.calculateLiability(
								amount, driverId, question.getMaxAssignments(), sizeMasterQualificationRequired);
						workerActivityLogService.save(run, workerDTO, awsHit, question, savedAssignment, true, liability);
						workerActivityLogService.updateTotalCost(savedAssignment.getAssignmentId());
						assignmentRetrievalService.initAssignmentAnswersInputsAndValues(awsAssignment.getAwsHitAssignmentAnswers(), 
								question);
					}
				} catch (ServiceUnavailableException e) {
					logger.error("Error during retreiving assignments for disabled task #" 
							+ disabledTask.getNativeId(), e);
				}
			} else {
				// With no linked hit, the link is refreshed by searching runs of every status, and
				// the hit now linked is saved.
				hitService.getActiveHitByEndpointTaskAndUpdateLink(endpointTask, EnumSet.allOf(RunStatusEnum.class));
				hitService.save(endpointTask.getAwsHit());
			}
		}
		if (endpointTask != null) {
			endpointTask.setStatus(EndpointTaskStatusEnum.DISPOSED);
			endpointTaskService.save(endpointTask);
		}
	}
	
	/**
	 * Only an explicit false result counts as a failed disposal. A missing result is treated as
	 * disposed and saved as DISPOSED, and its hit link is refreshed.
	 */
	private Collection<EndpointTask> disposeTasks(Iterable<EndpointTask> tasksToDispose, 
			License license, boolean sandbox) {
		List<String> ids = StreamSupport.stream(tasksToDispose.spliterator(), false)
				.map(EndpointTask::getNativeId).collect(Collectors.toList());
		logger.debug("Dispose tasks {} ", ids);
		Map<String, Boolean> disposalResult = clientFactory.getClient(license, sandbox)
				.disposeHITs(ids);
		Collection<EndpointTask> failedDisposalIds = new ArrayList<>();
		for (EndpointTask disposedTask : tasksToDispose) {
			Boolean result = disposalResult.get(disposedTask.getNativeId());
			if (BooleanUtils.isFalse(result)) {
				failedDisposalIds.add(disposedTask);
			} else {
				disposedTask.setStatus(EndpointTaskStatusEnum.DISPOSED);
				hitService.getActiveHitByEndpointTaskAndUpdateLink(disposedTask, EnumSet.allOf(RunStatusEnum.class));
				endpointTaskService.save(disposedTask);
			}
		}
		
		return failedDisposalIds;
	}
	
	/**
	 * NOT_SUPPORTED makes the remote call run with any caller transaction suspended. The same
	 * holds for the two qualification methods below.
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public String createQualification(CustomQualification qualification, License license, boolean sandbox)
			throws UnsuccessfulOperationException {
		return clientFactory.getClient(license, sandbox).createQualification(qualification, license);
	}

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public boolean updateQualification(CustomQualification qualification, License license, boolean sandbox)
			throws UnsuccessfulOperationException {
		return clientFactory.getClient(license, sandbox)
				.updateQualification(qualification, qualification.getQualificationLicense(license));
	}

	/**
	 * Results are keyed by native worker id in input order, so a repeated worker id keeps its last
	 * outcome. An UnsuccessfulOperationException is logged and recorded as false.
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public synchronized Map<String, Boolean> assignQualification(final List<AssignQualificationBean> qualificationBeans,
			final License license) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (AssignQualificationBean qualificationBean : qualificationBeans) {
			boolean operationResult;
			try {
				IClient client = clientFactory.getClient(license, qualificationBean.isSandbox());
				operationResult = client.assignQualification(qualificationBean, license);
			} catch (UnsuccessfulOperationException e) {
				logger.error(e.getMessage());
				operationResult = false;
			}
			result.put(qualificationBean.getNativeWorkerId(), operationResult);
		}
		return result;
	}
	
	/**
	 * Beans without a qualification license are skipped. The remote successes are then recorded
	 * locally in one batch call, and the ids of those workers are returned.
	 */
	@Override
	public Set<String> assignQualification(final List<AssignQualificationBean> assignQualificationBeans, 
			final WorkerQualificationSourceInfo sourceInfo) {
		Set<String> result = new HashSet<>();
		List<AssignQualificationBean> successfulAssignments = new ArrayList<>();
		for (AssignQualificationBean qBean : assignQualificationBeans) {
			QualificationLicense qLicense = qBean.getQualificationLicense();
            if ((qLicense != null) && processQualification(qBean, successfulAssignments)) {
					result.add(qBean.getNativeWorkerId());
			}
		}
		qualificationManagementService.assignQualifications(successfulAssignments, sourceInfo);
		
		return result;
	}
	
	/**
	 * On remote success a new qualification, one with no id yet, is linked to the worker. The
	 * score and modification time are then set and the worker is saved.
	 */
	@Override
	public boolean assignQualification(Worker worker, WorkerQualification workerQualification, Integer score) {
		AssignQualificationBean qBean = new AssignQualificationBean(score, workerQualification, worker);
		boolean result = processQualification(qBean, new ArrayList<>()); 
		if (result) {
			if (workerQualification.getId() == null) {
				workerQualification.setWorkerAndLink(worker);
			}
			workerQualification.setScore(score);
			workerQualification.setModificationTime(new Date());
			workerService.save(worker);
		}
		return result;
	}

	/**
	 * Sends nothing when no previous score is stored. In assignQualification(Worker, ...) the new
	 * score is written only after processQualification returns, so the stored score is still the
	 * old value here.
	 */
	private void sendChangeQualificationMessage(AssignQualificationBean qualificationBean, Boolean sandbox) {
		Integer originalScore = qualificationBean.getWorkerQualification().getScore();
		if (originalScore == null) {
			return;
		}
		
		try {
			String qualificationName = qualificationBean.getWorkerQualification().getQualification().getName();
			String subject = String.format(mailProperties.getChangeQualificationSubject(), qualificationName);
			Template template = mailTemplateService.getTemplate(mailProperties.getChangeQualificationTemplateName(),
					mailProperties.getTemplatesDirectory());
			Map<String, Object> templateParameters = new HashMap<>();
			templateParameters.put("oldValue", originalScore);
			templateParameters.put("newValue", qualificationBean.getScore());
			templateParameters.put("qualName", qualificationName);
			// Template placeholders are oldValue, newValue and qualName. IO or template errors are
			// logged and swallowed, so a failed notice never undoes the score update.
			String message = templateService.processTemplateIntoString(template, templateParameters);
			
			logger.info("Preparing to send qualification message...");
			
			String workerId = qualificationBean.getNativeWorkerId();

			QualificationLicense qualificationLicense = qualificationBean.getQualificationLicense();
			License license = qualificationLicense.getLicense();
			sendMessage(
					subject, message, 
					MessageTypeEnum.QUALIFICATION_CHANGE, 
					Collections.singletonList(workerId), 
					license, sandbox, null, null);
		} catch (IOException | TemplateException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Acts only when the qualification has a type id for the environment and is not deleted there.
	 * A new worker qualification, one with no id, is assigned remotely from a clone of the bean.
	 * An existing one has its score updated and, unless notices are off, a change notice sent.
	 */
	private boolean processQualification(AssignQualificationBean qBean,
			final List<AssignQualificationBean> successfulAssignments) {
		boolean result = false;
		boolean sandbox = qBean.getWorkerQualification().getSandboxInd();
		QualificationLicense qualificationLicense = qBean.getQualificationLicense();
		
		String qualificationTypeId = qualificationLicense.getQualificationTypeId(sandbox);
		if ((qualificationTypeId != null) && !qualificationLicense.isDeletedFromEnv(sandbox)) {
			qBean.setQualificationTypeId(qualificationTypeId);
			qBean.setSandbox(sandbox);
		
			WorkerQualification workerQualification = qBean.getWorkerQualification();
			License license = qualificationLicense.getLicense();
			IClient client = clientFactory.getClient(license, sandbox);
			try {
				if (workerQualification.getId() == null) {
					result = client.assignQualification(qBean.clone(), license);
				} else {
					result = client.updateQualificationScore(qBean);
					if (result && !qBean.isNotificationDisabled()) {
						sendChangeQualificationMessage(qBean, sandbox);
					}
				}

				if (result) {
					successfulAssignments.add(qBean);
				}
			} catch (UnsuccessfulOperationException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return result;
	}
	
	/**
	 * Non-public qualifications, and public ones not available in the environment, count as
	 * revoked with no remote call. Otherwise the result is whatever the remote revoke returns.
	 */
	@Override
	public boolean revokeQualification(WorkerQualification workerQualification) {
		CustomQualification qualification = workerQualification.getQualification();
		boolean result;
		if (qualification.isPublic()) {
			boolean sandbox = workerQualification.getSandboxInd();
			License license = workerQualification.getLicense();
			QualificationLicense qualificationLicense = qualification.getQualificationLicense(license);
			String qualificationTypeId = qualificationLicense.getQualificationTypeId(sandbox);
			if (qualificationLicense.isQualificationAvailable(sandbox)) {
				IClient client = clientFactory.getClient(license, sandbox);
				Worker worker = workerQualification.getWorker();
				result = client.revokeQualification(worker.getNativeWorkerId(), qualificationTypeId, "-=-");
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * For each worker, the qualification matches on qualification UUID, license and environment,
	 * and the last match wins. A missing one is created with USER as the source and the current
	 * user's name. The score is always set and the worker saved.
	 */
	@Override
	public void updateWorkerQualificationScore(QualificationManagementService.WorkerAssignmentBean assignmentBean, Integer score, String currentUserName) {
		CustomQualification qualification = assignmentBean.getQualification();
		License license = assignmentBean.getLicense();
		boolean sandbox = assignmentBean.isSandbox();
		for (String workerNativeId : assignmentBean.getWorkerIds()) {
			Worker worker = workerService.getByNativeId(workerNativeId);
			WorkerQualification workerQualification = null;
			for (WorkerQualification wq : worker.getWorkerQualifications()) {
				boolean sameQual = wq.getQualification().getUuid().equals(qualification.getUuid());
				boolean sameLicense = Objects.equals(wq.getLicense(), license);
				boolean sameEnv = sandbox == wq.getSandboxInd();
				if (sameQual && sameLicense && sameEnv) {
					workerQualification = wq;
				}
			}
			if (workerQualification == null) {
				workerQualification = createAndAssignQualificationToWorker(worker, qualification,
						score, sandbox, license, WorkerQualificationSourceType.USER, currentUserName);
				Object[] logParams = new Object[] { qualification.getName(), workerNativeId, license.getName(), sandbox };
				logger.debug("Added qualification '{}' to worker '{}' on license '{}' (sandbox={})", logParams);
			}
			workerQualification.setScore(score);
			Object[] logParams = new Object[] { workerNativeId, qualification.getName(), score };
			logger.debug("Worker '{}' qualification '{}' score was updated to {}", logParams);
			workerService.save(worker);
		}
	}

	/**
	 * A blank type id returns null without any remote call. Callers read null as no remote score.
	 */
	private Integer getWorkerQualificationScore(final String qualificationTypeId, 
			final String nativeWorkerId, final boolean sandbox, final Crowd crowd) {
		Integer result = null;
		if (StringUtils.isNotBlank(qualificationTypeId)) { 
			IClient client = clientFactory.getClient(crowd, sandbox);
			result = client.getQualificationScore(qualificationTypeId, nativeWorkerId);
		}
		return result;
	}
	
	/**
	 * Adds every auto-granted qualification the run requires that the worker lacks. Internal ones
	 * are looked up by private id and environment, others by type id. Any exception is logged and
	 * swallowed, and the worker is saved once if anything changed.
	 */
	@Override
	public void updateRequiredAndNotSyncedQualifications(Run run, Worker worker, Crowd crowd) {
		if ((run != null) && (run.getQuestion() != null) && (worker != null)) {
			try {
				Map<String, CustomQualification> requiredQualifications = getAutograntedCustomQualificationsUsedInRun(run);
				if (!requiredQualifications.isEmpty()) {
					boolean workerShouldBeUpdated = false;
					for (Map.Entry<String, CustomQualification> entry : requiredQualifications.entrySet()) {
						String qualificationTypeId = entry.getKey();
						CustomQualification requiredQualification = entry.getValue();
						boolean sandboxInd = run.isSandboxInd();
						WorkerQualification assignedWorkerQualification = null;
						if (requiredQualification.isInternal()) {
							assignedWorkerQualification = worker.getPrivateQualification(sandboxInd, requiredQualification.getId()); 
						} else {
							assignedWorkerQualification = worker.getWorkerQualificationByTypeId(qualificationTypeId);
						}
						if (assignedWorkerQualification == null) {
							Integer score = getWorkerQualificationScore(qualificationTypeId, worker.getNativeWorkerId(), sandboxInd, crowd);
							License license = crowd.getLicense();
							// Without a remote score, the auto-granted score is assigned remotely
							// first and recorded locally only on success. With a remote score, it
							// is only recorded locally as EXTERNAL.
							if (score == null) {
								workerShouldBeUpdated |= assignNewWorkerQualification(worker, license,
										qualificationTypeId, requiredQualification, sandboxInd);
							} else {
								createAndAssignQualificationToWorker(worker, requiredQualification,
										score, sandboxInd, license, WorkerQualificationSourceType.EXTERNAL, 
										license.getName());
								workerShouldBeUpdated = true;
							}
						}
					}
					if (workerShouldBeUpdated) {
						workerService.save(worker);
					}
				}
			} catch (Exception e) {
				logger.error("Exception has occurred in updateRequiredAndNotSyncedQualifications method, reason: "+ e.getMessage());
			}
		}
	}
	
	private boolean assignNewWorkerQualification(Worker worker, License license, 
			String qualificationTypeId, CustomQualification requiredQualification, boolean sandboxInd) {
		boolean workerShouldBeUpdated = false;
		Integer score = requiredQualification.getAutoGrantedScore();
		AssignQualificationBean qBean = new AssignQualificationBean(qualificationTypeId, 
				score, worker.getNativeWorkerId(), 
				sandboxInd);
		Map<String, Boolean> result = assignQualification(Collections.singletonList(qBean), license);
		
		// The map always holds this worker's id because assignQualification(List, License) puts
		// one entry for each bean.
		boolean success = result.get(worker.getNativeWorkerId()).booleanValue();
		if (success) {
			createAndAssignQualificationToWorker(worker, 
					requiredQualification, score, 
					sandboxInd, license, 
					WorkerQualificationSourceType.EXTERNAL, 
					license.getName());
			workerShouldBeUpdated = true;
		}
		return workerShouldBeUpdated;
	}
	
	/**
	 * Builds the record and links it to the worker, without saving it. The type id is set only
	 * when the qualification has an entry for this license.
	 */
	private WorkerQualification createAndAssignQualificationToWorker(
			Worker worker, CustomQualification qualification, Integer score,
			boolean sandbox, License license, WorkerQualificationSourceType sourceType, String sourceName) {
		WorkerQualification newWorkerQualification = new WorkerQualification();
		newWorkerQualification.setScore(score);
		Date now = new Date();
		newWorkerQualification.setCreationTime(now);
		newWorkerQualification.setModificationTime(now);
		newWorkerQualification.setWorkerAndLink(worker);
		newWorkerQualification.setQualification(qualification);
		newWorkerQualification.setSandboxInd(sandbox);
		newWorkerQualification.setLicense(license);
		newWorkerQualification.setSourceName(sourceName);
		newWorkerQualification.setSourceType(sourceType);
		QualificationLicense qualificationLicense = qualification.getQualificationLicense(license);
		if (qualificationLicense != null) {
			newWorkerQualification.setQualificationTypeId(qualificationLicense.getQualificationTypeId(sandbox));
		}
		return newWorkerQualification;
	}
	
	private String getCustomQualificationTypeId(final CustomQualification qualification, 
			final boolean sandbox, final License license) {
		String result = null;
		if (qualification != null) {
			QualificationLicense qualificationLicense = qualification.getQualificationLicense(license);
			if (qualificationLicense != null) {
				result = qualificationLicense.getQualificationTypeId(sandbox);
			}
		}
		return result;
	}

	

	/**
	 * The workforce comes from the run description, or from the question if the description has
	 * none. The map is keyed by type id for the run's environment, and only custom, auto-granted
	 * qualifications with a license entry for the crowd are kept. Later crowds overwrite an equal
	 * type id.
	 */
	private Map<String, CustomQualification> getAutograntedCustomQualificationsUsedInRun(final Run run) {
		Map<String, CustomQualification> result = new HashMap<>();
		Question question = run.getQuestion();
		if (question != null) {
			Workforce workforce = run.getDescription().getWorkforce();
			if (workforce == null) {
				workforce = question.getWorkforce();
			}
			for (Crowd crowd : workforce.getCrowds()) {
				Set<QualificationRequirement> requirements = qualificationService.getActualQualificationRequirementsForInitializedCrowd(question, crowd, false);
				License license = crowd.getLicense();
				for (QualificationRequirement qualificationRequirement : requirements) {
					Qualification qualification = qualificationRequirement.getQualification();
					if (qualification.isCustom() && (qualification.getQualificationLicense(license) != null)) {
						CustomQualification customQualification = (CustomQualification) qualification;
						if (BooleanUtils.toBooleanDefaultIfNull(customQualification.getAutoGranted(), false)) {
							String customQualificationTypeId = getCustomQualificationTypeId(customQualification, run.isSandboxInd(), license);
							if (customQualificationTypeId != null) {
								result.put(customQualificationTypeId, customQualification);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Groups workers by each of their active licenses, so a worker with two licenses is messaged
	 * under both. For every license, sandbox and production ids are notified separately. Any
	 * exception is added to the returned errors.
	 */
	@Override
	public List<String> sendMessage(String subject, String message,
			MessageTypeEnum type, List<Worker> workers, User user) {
		List<String> errors = new ArrayList<>();
		try {
			if (StringUtils.isNotBlank(message) && StringUtils.isNotBlank(subject)
					&& CollectionUtils.isNotEmpty(workers)) {
				Map<License, List<Worker>> groupedWorkers = new HashMap<>();

				for (Worker worker : workers) {
					Set<License> licenses = worker.getActiveUniqueLicenses();
					if (!licenses.isEmpty()) {
						for (License license : licenses) {
							List<Worker> licenceWorkers = groupedWorkers.computeIfAbsent(license, k -> new ArrayList<>());
							licenceWorkers.add(worker);
						}
					} else {
						String msg = String.format("Worker with nativeId = '%s' has no License." +
								" Message will not be sent.", worker.getNativeWorkerId());
						logger.error(msg);
						errors.add(msg);
					}
				}

				for (Map.Entry<License, List<Worker>> entry : groupedWorkers.entrySet()) {
					License license = entry.getKey();
					List<Worker> workersForLicense = entry.getValue();

					logger.info("Sending message to: workers: {}, license: {}, subject: {}", new Object[] { workersForLicense, license, subject });

					List<String> sandBoxWorkerIds = getSandboxWorkerIds(workersForLicense);
					List<String> productionWorkerIds = getProductionWorkerIds(workersForLicense);
					verifyNeitherEnvWorkerAbsent(workersForLicense);
					
					NotifyWorkersServiceResult sandBoxResult = notifyWorker(subject, message, type, user, errors, license, sandBoxWorkerIds, true);
					NotifyWorkersServiceResult productionResult = notifyWorker(subject, message, type, user, errors, license, productionWorkerIds, false);

					NotifyWorkersServiceResult mergedResult = null;
					// Results are merged only when both environments answered. If either call
					// failed, that license's inactive workers are not marked, and only the notify
					// error is kept.
					if ((sandBoxResult != null) && (productionResult != null)) {
						mergedResult = sandBoxResult.merge(productionResult);
					}
					
					if (mergedResult != null) {
						markWorkersAsInactive(mergedResult.getInactiveWorkerIds());
						// The error list is reassigned from the merged result for this license.
						errors = convertErrorsToReadableFormat(mergedResult);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error during sending message", e);
			errors.add(e.getMessage());
		}
		return errors;
	}

	/**
	 * Returns null when the remote call throws, after adding an error line that names the
	 * environment, license and workers. It is called even when the id list is empty.
	 */
	private NotifyWorkersServiceResult notifyWorker(String subject, String message, MessageTypeEnum type, User user, List<String> errors,
			License license, List<String> workerIds, boolean isSandbox) {
		
		String environment = isSandbox ? "sandbox" : "production";
		NotifyWorkersServiceResult result = null;
		try {
			result = clientFactory.getClient(license, isSandbox)
					.notifyWorkersAndGetResponse(workerIds, subject, message, type, null);
			populateWorkerErrors(subject, message, workerIds, result, isSandbox, user);
			logger.info(String.format("Message '%s' was sent to %s workers %s", message, environment, workerIds.toString()));
		} catch (Exception e) {
			logger.error("Failed to notify workers ", e);
			errors.add(String.format("%s Environment: %s. License: %s. Workers: %s",
					e.getMessage(), environment, license.getName(), workerIds.toString()));
		}
		return result;
	}

	/**
	 * Workers matching neither environment are only logged, each with an exception for its stack
	 * trace. They are not removed from the message.
	 */
	private void verifyNeitherEnvWorkerAbsent(List<Worker> workersForLicense) {
		Iterable<Worker> undefinedEnvWorkers = Iterables.filter(workersForLicense, 
				WorkerPredicates.UNDEFINED_ENVIRONMENT_PREDICATE);
		
		for(Worker worker : undefinedEnvWorkers) {
			logger.error("Sending message to NEITHER env. worker {}", worker, 
					new IllegalStateException("Bad user for message sending."));
		}
	}

	private List<String> getProductionWorkerIds(List<Worker> workersForLicense) {
		return getWorkerIdsByPredicate(workersForLicense, WorkerPredicates.PRODUCTION_WORKER_MESSAGE_PREDICATE);
	}

	private List<String> getSandboxWorkerIds(List<Worker> workersForLicense) {
		return getWorkerIdsByPredicate(workersForLicense, WorkerPredicates.SANDBOX_WORKER_MESSAGE_PREDICATE);
	}
	
	private List<String> getWorkerIdsByPredicate(List<Worker> workersForLicense, com.google.common.base.Predicate<Worker> workerPredicate) {
		Iterable<Worker> workers = Iterables.filter(workersForLicense, workerPredicate);
		Iterable<String> ids = Iterables.transform(workers, WorkerTransformers.WORKER_NATIVE_ID_TRANFORMER);
		return Lists.newArrayList(ids);
	}

	/**
	 * Notifies workers in batches of the configured size, so 250 ids in batches of 100 go as 100,
	 * 100 and 50. Each batch marks its notified workers as sent. The returned errors are those of
	 * the last batch.
	 */
	@Override
	public List<String> sendMessageForNotification(TaskNotification notification, MessageTypeEnum type, 
			List<String> workerNativeIds, License license, User user) {
		String subject = notification.getSubject();
		String message = notification.getMessage();
		boolean sandbox = notification.isSandboxInd();
		List<String> errors = new ArrayList<>();
		if (StringUtils.isNotBlank(message) && StringUtils.isNotBlank(subject)
				&& CollectionUtils.isNotEmpty(workerNativeIds)) {			
			Object[] logParams = new Object[] {workerNativeIds, license, sandbox, subject};
			logger.debug("Sending message to: workers: {}, license: {}, sandbox: {}, subject: {}", logParams);
			IClient client = clientFactory.getClient(license, sandbox);
			List<List<String>> workerBatch = Lists.partition(workerNativeIds, 
					mailProperties.getWorkerNotificationBatchSize());
			for (List<String> batch : workerBatch) {
				NotifyWorkersServiceResult result = client.notifyWorkersAndGetResponse(batch, subject, 
                        message, type, null);
				
				Set<String> notifiedWorkers = result.getNotifiedWorkerIds();
				
				taskNotificationService.markWorkerNotificationAsSent(notification.getId(), notifiedWorkers);
				logger.debug("Sent run '{}' notification to workers {}", notification.getRunUUID(), notifiedWorkers);
				populateWorkerErrors(subject, message, batch, result, sandbox, user);
				markWorkersAsInactive(result.getInactiveWorkerIds());
				errors = convertErrorsToReadableFormat(result);
			}
		}
		
		return errors;
	}
	
	/**
	 * The license is the worker's default license and the environment is taken from the feedback's
	 * hit. The hit type id from the feedback goes with the notification.
	 */
	@Override
	public List<String> sendMessage(String subject, String message, 
			MessageTypeEnum type, Worker worker, WorkerFeedback workerFeedback,
			User user) {
		List<String> errors = Lists.newArrayList();
		if(StringUtils.isNotBlank(message) && StringUtils.isNotBlank(subject) 
				&& worker != null && workerFeedback != null) {
			License license = worker.getDefaultLicense();
			AwsHit hit = hitService.getByUUID(workerFeedback.getHitId());
			boolean sandbox = hit.getSandboxInd();
			logger.info("Sending message to: worker: {}, license: {}, sandbox: {}, subject: {}, workerFeedbackId: {}", 
					new Object[] {worker, license, sandbox, subject, workerFeedback.getId()});
			List<String> workerNativeIdList = Collections.singletonList(worker.getNativeWorkerId());
			IClient client = clientFactory.getClient(license, sandbox);
			NotifyWorkersServiceResult result = client.notifyWorkersAndGetResponse(
					workerNativeIdList, subject, message, type, workerFeedback.getHitTypeId());
			
			populateWorkerErrors(subject, message, workerNativeIdList, result, sandbox, workerFeedback, user);
			markWorkersAsInactive(result.getInactiveWorkerIds());
			errors = convertErrorsToReadableFormat(result);
		}
		
		return errors;
	}

	/**
	 * Groups worker ids by identical error text, so {w1:"X", w2:"X", w3:"Y"} gives "X: w1, w2" and
	 * "Y: w3". HashMaps are used, so the order of lines is not fixed.
	 */
	private List<String> convertErrorsToReadableFormat(NotifyWorkersServiceResult mergedResult) {
		List<String> errors = new ArrayList<>();
		Set<String> contentMessages = new HashSet<>();
		for (String value : mergedResult.getErrorMessages().values()) {
			if (!contentMessages.contains(value)) {
				contentMessages.add(value);
			}
		}
		Map<String, List<String>> finalResults = new HashMap<>();
		for (String mssg : contentMessages) {
			List<String> workerIds = new ArrayList<>();
			for (Map.Entry<String, String> entry : mergedResult.getErrorMessages().entrySet()) {
				if (mssg.equals(entry.getValue())) {
					workerIds.add(entry.getKey());
				}
			}
			finalResults.put(mssg, workerIds);
		}
		for (Map.Entry<String, List<String>> entry : finalResults.entrySet()) {
			String key = entry.getKey();
			List<String> workerIds = entry.getValue();
			StringBuilder error = new StringBuilder();
			error.append(key).append(": ");
			error.append(StringUtils.join(workerIds, ", "));
			errors.add(error.toString());
		}
		return errors;
	}

	/**
	 * Saves a COMMUNICATION message record only for workers without an error, whatever type was
	 * sent. This overload has no feedback link.
	 */
	private void populateWorkerErrors(String subject, String message, List<String> workersIds, 
			NotifyWorkersServiceResult sandBoxResult, boolean sandBox, User user) {
		for (String workerId : workersIds) {
			if (!sandBoxResult.getErrorMessages().containsKey(workerId)) {
				populateWorkerMessage(workerId, subject, message, MessageTypeEnum.COMMUNICATION, 0.0, sandBox, null, user);
			} else {
				logger.warn("NotifyWorkersResult contains error messages in response for: workerId: {}, sandbox: {}", workerId, sandBox);
			}
		}
	}
	
	private void populateWorkerErrors(String subject, String message, List<String> workersIds,
			NotifyWorkersServiceResult sandBoxResult, boolean sandBox, WorkerFeedback workerFeedback, User user) {
		for (String workerId : workersIds) {
			if (!sandBoxResult.getErrorMessages().containsKey(workerId)) {
				populateWorkerMessage(workerId, subject, message, MessageTypeEnum.COMMUNICATION,
						0.0, sandBox, null, workerFeedback, user);
			} else {
				logger.warn("NotifyWorkersResult contains error messages in response for: workerId: {}, sandbox: {}", 
						workerId, sandBox);
			}
		}
	}
	
	private void markWorkersAsInactive(Set<String> inactiveWorkerIds) {
		workerService.markWorkerInactive(inactiveWorkerIds);
	}

	/**
	 * Returns null when no worker failed, and otherwise the errors as "w1:err,w2:err". Message
	 * records store the endpoint task native id as their hit id.
	 */
	@Override
	public String sendMessage(String subject, String message, MessageTypeEnum type,
			List<String> workersIds, License license, boolean sandbox,
			String endpointTaskNativeId, User user) {
		logger.info("Sending message to workers: {}, sandbox: {}, license: {}, subject: {}",
				new Object[] { workersIds, sandbox, license, subject });

		StringBuilder error = new StringBuilder();
		if (!workersIds.isEmpty()) {
			Map<String, String> result = clientFactory
					.getClient(license, sandbox)
					.notifyWorkers(workersIds, subject, message, type);

			for (String workerId : workersIds) {
				if (!result.containsKey(workerId)) {
					populateWorkerMessage(workerId, subject, message, MessageTypeEnum.COMMUNICATION,
							0.0, sandbox, endpointTaskNativeId, user);
				}
			}

			for (Map.Entry<String, String> entry : result.entrySet()) {
				String key = entry.getKey();
				String response = entry.getValue();
				if(error.length() > 0){
					error.append(',');
				}
				error.append(key).append(':').append(response);
			}
		}
		return error.length() == 0 ? null : error.toString();
	}
	
	/**
	 * Force-expires refreshable tasks grouped by crowd. Each expired task loses its refresh time
	 * and its HIT becomes READY_TO_SUBMIT. Each affected run has its stream reopened once.
	 */
	@Override
	public void processRefreshableHits(boolean sandbox) {
		List<EndpointTask> endpointTasks = endpointTaskService.getRefreshable(sandbox);
		Map<Crowd, List<String>> licenseEndpointTaskNativeIdsMap = EndpointTaskDataConverter.toCrowdEndpointTaskNativeIdsMap(endpointTasks);
		Map<String, EndpointTask> nativeIdsEndpointTasksMap = EndpointTaskDataConverter.toNativeIdEnpointTakMap(endpointTasks);
		
		Set<Run> openedRuns = new HashSet<>();
		for (Map.Entry<Crowd, List<String>> entry : licenseEndpointTaskNativeIdsMap.entrySet()) {
			Crowd crowd = entry.getKey();
			List<String> endpointTaskNativeIds = entry.getValue();

			Map<String, Boolean> result = clientFactory.getClient(crowd, sandbox).forceExpireHITs(endpointTaskNativeIds);
			for (Map.Entry<String, Boolean> resultEntry : result.entrySet()) {
				String nativeId = resultEntry.getKey();
				Boolean expired = resultEntry.getValue();
				if (expired) {
					EndpointTask endpointTask = nativeIdsEndpointTasksMap.get(nativeId);
					endpointTask.setRefreshTime(null);
					AwsHit awsHit = endpointTask.getAwsHit();
					awsHit.setProcessingStatus(AwsHitProcessingStatusEnum.READY_TO_SUBMIT);
					
					Run run = awsHit.getRun();
					if (!openedRuns.contains(run)) {
						streamService.reOpenStream(run.getUuid());
						openedRuns.add(run);
					}
				}
			}
		}
	}

	/**
	 * Completed assignments are dropped unless the set contains a retracted assignment or
	 * processing is forced. RETRACTED assignments are always dropped. For example, a completed
	 * assignment with no retraction present and no force is excluded.
	 */
	@Override
	@Transactional(readOnly = true)
	public Set<AwsHitAssignment> getActiveAssignments(final Set<AwsHitAssignment> assignments, final boolean forceReprocessing) {
		Set<AwsHitAssignment> activeAssignments = new HashSet<>(assignments.size());
		
		boolean existRetactedAssignment = existRetractedAssignment(assignments);

		for (AwsHitAssignment assignment : assignments) {
			boolean excludedByCompletion = assignment.isCompleted() 
					&& !existRetactedAssignment
					&& !forceReprocessing;
            if (!excludedByCompletion && (assignment.getRetractionStatus() != AwsHitAssignmentRetractionStatus.RETRACTED)) {
				activeAssignments.add(assignment);
			}	
		}
		
		return activeAssignments;
	}
	
	/**
	 * A failure for one worker is logged and does not stop the others. It does skip that worker's
	 * remaining assignments. Only successful approvals are counted.
	 */
	@Override
	public int approveAllRejectedWorkerAssignments(Long runId, Set<String> workerNativeIds, String feedbackMessage) {
		int successCount = 0;
        if ((runId != null) && CollectionUtils.isNotEmpty(workerNativeIds)) {
            for (String nativeWorkerId : workerNativeIds) {
				logger.info("Approving rejected assignments for worker #{} in run #{} ", nativeWorkerId, runId);
                List<AwsHitAssignment> rejectedAssignments = assignmentService.getByRunIdAndNativeWorkerId(runId,
                        nativeWorkerId, AwsHitAssignmentProcessingStatus.REJECTED);
				try {
					for (AwsHitAssignment assignment : rejectedAssignments) {
						boolean isSuccess = approveRejectedAssignment(assignment, feedbackMessage);
                        if (isSuccess) {
							successCount++;
						}
					}
				} catch (Exception e) {
					logger.error("Failed to approve assignments worker #{} in run #{} ", nativeWorkerId, runId);
				}
			}
		}
		return successCount;
	}

    /**
     * Uses the license recorded on the assignment. On remote success it marks the assignment
     * APPROVED and manually approved, stamps the approval time, saves it and logs the approval on
     * the data item.
     */
    private boolean approveRejectedAssignment(AwsHitAssignment assignment, String feedbackMessage) {
		AwsHit hit = assignment.getAwsHit();
		boolean sandbox = hit.getSandboxInd();
		License license = licenseService.getByUUID(assignment.getLicenseUUID());
		IClient client = clientFactory.getClient(license, sandbox);
		boolean isSuccess = client.approveRejectedAssignment(assignment.getAssignmentId(), feedbackMessage); 
        if (isSuccess) {
			assignment.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
			assignment.setApprovalTime(new Date());
			assignment.setManuallyApproved(true);
			assignmentService.save(assignment);
			hitDataItemLogService.createApprove(assignment);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds the context with forced filtering, so completed assignments are included. It then
	 * executes the rules and reprocesses answers before saving the hit.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void reprocessHitAnswers(Long hitId) {
		AwsHit hit = hitService.getById(hitId);
		RuleContext context = prepareRuleContextForAnswerReprocess(hit);
		ruleExecutor.executeRules(context);
		ruleResultProcessor.reprocessAnswers(context, true);
		hitService.save(hit);
	}
	
	/**
	 * Expires every endpoint task found for the hit. Results are ignored.
	 */
	@Override
	public void forceExpireHit(AwsHit hit) {
		List<EndpointTask> tasks = endpointTaskService.getEndpointTasksForHitsAndUpdateLink(hit.getRun().getId(),
				Collections.singletonList(hit));
		for (EndpointTask task : tasks) {
			forceExpireHit(task, hit.getSandboxInd());
		}
	}
	
	@Override
	public boolean forceExpireHit(EndpointTask endpointTask, boolean sandboxInd) {
		Map<String, Boolean> result = clientFactory.
				getClient(endpointTask.getCrowd(), sandboxInd)
				.forceExpireHITs(Collections.singletonList(endpointTask.getNativeId()));
		Boolean successful = result.get(endpointTask.getNativeId());
		// A task missing from the result map counts as not expired.
		return successful == null ? Boolean.FALSE : successful;
	}
	
	/**
	 * Returns null, not an empty map, when no crowd groups come out of the input. Otherwise each
	 * native id in the remote result is mapped back to its task.
	 */
	@Override
	@Transactional(readOnly = true)
	public Map<EndpointTask, Boolean> forceExpireHits(Collection<EndpointTask> endpointTasks, boolean isSandbox) {
		Map<Crowd, List<String>> taskIndex = EndpointTaskDataConverter.toCrowdEndpointTaskNativeIdsMap(endpointTasks);
		Map<String, EndpointTask> nativeIdIndex = EndpointTaskDataConverter.toNativeIdEnpointTakMap(endpointTasks);
		Map<EndpointTask, Boolean> results = null;
		
		if (!taskIndex.isEmpty()) {
			results = new HashMap<>();
			for (Map.Entry<Crowd, List<String>> entry : taskIndex.entrySet()) {
				Crowd crowd = entry.getKey();
				List<String> ids = entry.getValue();
				
				Map<String, Boolean> result = clientFactory.getClient(crowd, isSandbox).forceExpireHITs(ids);
				for (Map.Entry<String, Boolean> hitEntry : result.entrySet()) {
					results.put(nativeIdIndex.get(hitEntry.getKey()), hitEntry.getValue());
				}
			}
		}

		return results;
	}
	
	/**
	 * Picks the rule the same way processReviewableHit does: the qualification rule for
	 * qualification runs, the adjudication rule otherwise.
	 */
	private RuleContext prepareRuleContextForAnswerReprocess(AwsHit hit) {
		Set<AwsHitAssignment> assignments = getActiveAssignments(hit.getAwsHitAssignments(), true);
		logger.debug("Active assignments for rule processing : {}", assignments);
		Run run = hit.getRun();
		Question question = run.getQuestion();
		BusinessRule rule;
		if (run.isQualification()) {
			rule = question.getQualificationRule();
		} else {
			rule = question.getAdjudicationRule();
		}

		return ruleContextBuilder.prepareRuleContext(question, hit, assignments, rule);
	}
	
	/**
	 * Needs non-blank workerId, submissionUUID and assignmentId, and otherwise nothing is stored.
	 * Returns true when no run was resolved or when the run's description is qualification
	 * training.
	 */
	@Override
	public boolean processAssignment(final Map<String, String> assignmentData, 
			final Map<String, Collection<String>> paramData, 
			final Map<String, IAnswerComparator> comparators,
			final boolean isTraining) {
		String workerId = assignmentData.get("workerId");
		String submissionUUID = assignmentData.get("submissionUUID");
		String assignmentId = assignmentData.get("assignmentId");
		String endpointTaskNativeId = assignmentData.get("hitId");
		String licenseUUID = assignmentData.get("licenseUUID");
		
		logger.debug("Starting processing assignment {} for HIT {}", assignmentId, endpointTaskNativeId);
		
		Run run = null;
		if (StringUtils.isNotBlank(workerId) && StringUtils.isNotBlank(submissionUUID)
				&& StringUtils.isNotBlank(assignmentId)) {
			RunDTO runDTO = externalService.findRunByHitUuid(submissionUUID, 
					endpointTaskNativeId, workerId, assignmentId, true);
			Question question = runDTO.getQuestion();
			AwsHit hit = hitService.getByIdEager(runDTO.getHitId());
			
			AwsHitAssignment assignment = convertToHitAssignment(hit, paramData, assignmentData, question);
			AwsHitAssignment existingAssignment = hit.getAssignmentById(assignment.getAssignmentId());
			// An existing assignment replaces the converted one and is marked needSync false. A
			// new one keeps needSync true, so processReviewableHit leaves it out of rule
			// processing.
			if (existingAssignment != null) {
				assignment = existingAssignment;
				assignment.setNeedSync(false);
			}
			
			assignment.setLicenseUUID(licenseUUID);
			
			for (AwsHitAssignmentAnswer answer: assignment.getAwsHitAssignmentAnswers()) {
				answer.initFormInputNameFields(question);
			}
			hitDataItemService.mergeInputDataToAssignment(assignment, question);
			assignment = assignmentService.save(assignment);
			if (existingAssignment == null) {
				hit.getAwsHitAssignments().add(assignment);
			}
			run = hit.getRun();
			WorkerDTO workerDTO = workerService.createOrReturnWorkerDTO(workerId, endpointTaskNativeId,
					hit.getSandboxInd());
			
			WorkerActivityContainerDTO activityContainerDTO = workerActivityLogService.save(
					run,
					workerDTO,
					hit,
					question,
					assignment,
					false, 0.0);
			workerActivityLogService.updateTotal(runDTO.getRunUUID(), assignment.getWorkerNativeId(),
					assignment.getAssignmentId(), activityContainerDTO);
			
			// For training, the rule comparators are copied into the caller's map so the caller
			// can compare answers.
			if (isTraining) {
				RuleContext ruleContext = processRules(hit, runDTO, assignment, activityContainerDTO);
				// no rule context when the question has no qualification rule
				if (ruleContext != null) {
					comparators.putAll(ruleContext.getAnswerTypeComparators());
					comparators.putAll(ruleContext.getAnswerComparators());
				}
			}
			
			endpointTaskService.updateEndpointTaskWithCreatedAssignment(endpointTaskNativeId, assignment);
		}

		return (run == null || run.getDescription().isQualificationTraining());
	}
	
	/**
	 * The fetched assignments' workers stay locked during persistence, and are unlocked in finally
	 * even if saving throws. Completed runs get the stop update. Active runs save only when the
	 * task is linked to a hit. All fetched assignment ids are returned.
	 */
	private Set<String> saveNewTaskAssignments(final License processingLicense, final EndpointTask endpointTask) {
		boolean sandbox = endpointTask.isSandboxInd();
		IClient client = clientFactory.getClient(processingLicense, sandbox);
		List<AwsHitAssignment> assignmentsForHIT = client.getAssignmentsForHIT(endpointTask.getNativeId(),
				new AssignmentStatus[] {AssignmentStatus.SUBMITTED, AssignmentStatus.REJECTED});
		AssignmentRefreshResult refreshResult = assignmentService.refreshAssignments(assignmentsForHIT);
		List<AwsHitAssignment> assignments = refreshResult.concatenateAssignments();
		Collection<String> lockedWorkerIds = getAssignmentWorkerIds(assignments);
		try {
			distributedLocks.lockWorkers(lockedWorkerIds);
			logger.debug("Retrieving assignments for HIT {}", endpointTask.getNativeId());
			Run run = endpointTask.getRun();
			boolean isRunStopped = run.getStatus() == RunStatusEnum.COMPLETED;
			if (isRunStopped) {
				assignmentRetrievalService.updateAwsHitAssignmentsForStop(endpointTask.getNativeId(), assignments);
			} else {
				if (endpointTask.getAwsHit() != null) {
					saveAssignmentsForActiveRun(processingLicense, endpointTask, refreshResult, assignments);
				}
			}
		} finally {
			distributedLocks.unlockWorkers(lockedWorkerIds);
		}
		logger.debug("Retrieving assignments for HIT {}", endpointTask.getNativeId());
		return assignmentsForHIT.stream().map(AwsHitAssignment::getAssignmentId).collect(Collectors.toSet());
	}

	/**
	 * With no transient assignments only the existing ids are updated. Otherwise the whole
	 * combined list, existing and transient, goes to saveNewTransientAssignments.
	 */
	private void saveAssignmentsForActiveRun(License processingLicense, EndpointTask endpointTask,
			AssignmentRefreshResult refreshResult, List<AwsHitAssignment> assignments) {		
		Long hitId = endpointTask.getAwsHit().getId();
		if (refreshResult.transientAssignments.isEmpty()) {
			List<String> existingAssignmentIds = refreshResult.existingAssignments.stream()
					.map(AwsHitAssignment::getAssignmentId).collect(Collectors.toList());				
			assignmentRetrievalService.updateExistingAssignments(hitId, processingLicense.getUuid(), existingAssignmentIds);
		} else {
			assignmentRetrievalService.saveNewTransientAssignments(hitId, processingLicense, assignments);
		}
	}

	private boolean existRetractedAssignment(final Set<AwsHitAssignment> assignments) {
		for (AwsHitAssignment assignment : assignments) {
			if (assignment.isRetracted()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the qualification rule on one assignment for training and returns its context. It
	 * returns null when the question has no qualification rule. Timings are logged in whole
	 * seconds, so 1500 ms shows as 1.
	 */
	private RuleContext processRules(final AwsHit hit, final RunDTO run, final AwsHitAssignment assignment, 
			final WorkerActivityContainerDTO activityContainerDTO) {

		Set<AwsHitAssignment> assignments = new HashSet<>();
		assignments.add(assignment);
		workerActivityLogService.updateTotal(run.getRunUUID(), assignment.getWorkerNativeId(),
				assignment.getAssignmentId(), activityContainerDTO);

		Question question = run.getQuestion();

		if (question.getQualificationRule() == null) {
			logger.debug("[TRAINING] No qualification rule to process, question={}", question.getUuid());
			return null;
		}
		BusinessRule rule = question.getQualificationRule();

		long time = System.currentTimeMillis();
		RuleContext ruleContext = ruleContextBuilder.prepareRuleContext(question, hit, assignments, rule);

		logger.debug("[TRAINING] Prepare rule context for {} takes {} s", hit.getId(),
				(System.currentTimeMillis() - time) / 1000);
		time = System.currentTimeMillis();

		ruleExecutor.executeRules(ruleContext);

		logger.debug("[TRAINING] Rule execution for {} takes {} s", hit.getId(),
				(System.currentTimeMillis() - time) / 1000);
		time = System.currentTimeMillis();

		ruleResultProcessor.processRuleResultsForTraining(ruleContext);

		logger.debug("[TRAINING] Rule result processing for {} takes {} s", hit.getId(),
				(System.currentTimeMillis() - time) / 1000);
		
		return ruleContext;
	}

	private AwsHitAssignment convertToHitAssignment(final AwsHit hit, final Map<String, Collection<String>> params,
			final Map<String, String> assignmentData, final Question question) {
		AwsHitAssignment result = new AwsHitAssignment();
		result.setAwsHit(hit);
		result.setAssignmentId(assignmentData.get("assignmentId"));
		result.setWorkerNativeId(assignmentData.get("workerId"));
		result.setNeedSync(true);

		// The accept time is parsed as epoch milliseconds, and a non-numeric value throws
		// NumberFormatException. The submit time is always the current time.
		String acceptTime = assignmentData.get("assignmentAcceptTime");
		if (acceptTime != null) {
			Long acceptedTime = Long.valueOf(acceptTime);
            result.setAcceptTime(new Date(acceptedTime));
		}
		result.setSubmitTime(new Date());
        result.setStatus(AwsHitAssignmentProcessingStatus.SUBMITTED);

		List<AwsHitAssignmentAnswer> answers = new ArrayList<>();
		Map<String, AwsHitAssignmentAnswer> answerMap = new HashMap<>();
		Map<String, AwsHitAssignmentAnswer> knownValuesMap = new HashMap<>();

		for (Map.Entry<String, Collection<String>> entry : params.entrySet()) {
			String name = entry.getKey();
			Collection<String> values = entry.getValue();
			String value = Iterables.getFirst(values, null);
			if (AnswersUtil.isAnswerKey(name)) {
				// Multi-valued answer keys are joined with the answer type's separator, or with
				// "|" for grouped sub-answers. Any other answer keeps its first value with a
				// warning. An unknown answer type keeps the first value and logs an error.
				if (CollectionUtils.isNotEmpty(values) && values.size() > 1) {
					ImmutablePair<String, AnswerType> answCodeAnswType = AnswerUtils
							.extractOriginalAnswerCodeWithAnswerType(name, question);
					String answerCode = answCodeAnswType.getLeft();
					AnswerType answerType = answCodeAnswType.getRight();
					if (answerType != null) {
						boolean multivalue = answerType.isMultivalue();
						Answer answer = AnswerUtils.getAnswer(answerCode, question);
						if (multivalue || answer.isSubanswerInGroupping()) {
							String separator = multivalue ? answerType.getValueSeparator().getSeparator()
									: "|";
							value = StringUtils.join(values, separator);
						} else {
							logger.warn("Incorrect value type is used for answer {}", name);
							value = Iterables.getFirst(values, null);
						}
					} else {
						logger.error("AnswerType with code {} is not used in question {}", answerCode, question.getId());
					}
				}
			} else {
				// A reference with several values is joined with "|", so ["a","b"] becomes "a|b".
				if (AnswersUtil.isReference(name)) {
					if (CollectionUtils.isNotEmpty(values) && values.size() > 1) {
						value = StringUtils.join(values, "|");
					}
				}
			}

			AwsHitAssignmentAnswer awsHitAssignmentAnswer = MturkClientUtils.createAnswerAndCheck(result, 
					name, value, answerMap, knownValuesMap);
			answers.add(awsHitAssignmentAnswer);
		}

		// Correct answers are marked before gold answers, both using the known values collected
		// while the answers were created.
		MturkClientUtils.markCorrectAnswers(answerMap, knownValuesMap);
		MturkClientUtils.markAnswersAsGold(answerMap, knownValuesMap);
		result.setAwsHitAssignmentAnswers(answers);		
		return result;
	}
	
	/**
	 * Acts only on REVIEWING hits. When no assignment is still SUBMITTED, reviewingHIT(Long) runs
	 * and the hit is saved.
	 */
	@Override
	public void updateReviewingAssignmentHit(AwsHit hit) {
		if (hit.getProcessingStatus() == AwsHitProcessingStatusEnum.REVIEWING) {
			boolean completed = true;
			for (AwsHitAssignment assignment : hit.getAwsHitAssignments()) {
				if (assignment.getStatus() == AwsHitAssignmentProcessingStatus.SUBMITTED) {
					completed = false;
					break;
				}
			}
			if (completed) {
				reviewingHIT(hit.getId());
				hitService.save(hit);
			}
		}
	}

	/**
	 * Returns the keys whose result is false. An empty map gives an empty set.
	 */
	private Set<String> filterFailedResults(Map<String, Boolean> operationResults) {
		Set<String> res = new HashSet<>();
		for (Map.Entry<String, Boolean> resultEntry : operationResults.entrySet()) {
			if (!resultEntry.getValue()) {
				res.add(resultEntry.getKey());
			}
		}
		return res;
	}
}
