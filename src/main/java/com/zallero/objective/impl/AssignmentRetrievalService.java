/*
 * Brings crowd assignments into local storage, deals with the workers they name, and works out
 * fees. updateExistingAssignments re-saves assignments the hit already holds.
 * saveNewTransientAssignments attaches unseen assignments to their hit, resolves each worker and
 * activity log, and merges input data before saving. updateAwsHitAssignmentsForStop saves an
 * endpoint task's assignments, updates worker statistics and then approves the whole batch in one
 * call. Each of these three methods runs in its own new transaction. calculateLiability runs
 * outside any transaction.
 */
package com.zallero.objective.impl;

import com.zallero.account.model.License;
import com.zallero.appliance.impl.S3SecuredDocumentsHandler;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IDriver;
import com.zallero.crowdcontrol.mturk.exception.ServiceUnavailableException;
import com.zallero.objective.IAssignmentRetrievalService;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentPriceService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemLogService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 *         Class responsibility is to save assignments from Crowd(ex. MTurk) into
 *         WF for further processing.<br>
 *         This includes creating a workers if needed.
 *
 */
@Service
@Transactional
public class AssignmentRetrievalService implements IAssignmentRetrievalService {

	private static final Logger logger = LoggerFactory.getLogger(AssignmentRetrievalService.class);

	@Autowired
	private IHitService hitService;

	@Autowired
	private IWorkerService workerService;

	@Autowired
	private IWorkerActivityLogService workerActivityLogService;

	@Autowired
	private ITaskAssignmentService assignmentService;

	@Autowired
	private IHitDataItemLogService hitDataItemLogService;

	@Autowired
	private IEndpointTaskAssignmentService taskAssignmentService;

	@Autowired
	private IHitDataItemService hitDataItemService;

	@Autowired
	private IClientFactory clientFactory;

	@Autowired
	private ILicenseService licenseService;

	@Autowired
	private IMultipleEndpointStreamingService multipleEndpointStreamingService;

	@Autowired
	private IEndpointTaskService endpointTaskService;

	@Autowired
	private IQualificationService qualificationService;

	@Autowired
	private S3SecuredDocumentsHandler securedDocumentsHandler;

	@Autowired
	private IEndpointTaskAssignmentPriceService assignmentPriceService;

	/**
	 * Every id must already be attached to the hit: an id the hit does not hold yields null, and
	 * setNeedSync then throws.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateExistingAssignments(Long hitId, String licenseUuid, List<String> existingAssignmentIds) {
		logger.debug("Update existing assignments for hit #{}", hitId);
		AwsHit hit = hitService.getById(hitId);
		List<AwsHitAssignment> savedAssignments = new ArrayList<>();
		for (String assignmentId : existingAssignmentIds) {
			AwsHitAssignment existingAssignment = hit.getAssignmentById(assignmentId);
			existingAssignment.setNeedSync(false);
			AwsHitAssignment savedAssignment = assignmentService.save(existingAssignment);
			savedAssignments.add(savedAssignment);
		}

		// The log gets the instances returned by save, once for the whole batch after the loop; an
		// empty id list still reaches this call with an empty list.
		hitDataItemLogService.createAcceptSubmit(hit, savedAssignments);

	}

	/**
	 * The question is read once from the hit's run. Each transient assignment is matched by
	 * assignmentId against the hit's own assignments; only unmatched ones get the one-time setup
	 * below.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void saveNewTransientAssignments(Long hitId, License license, List<AwsHitAssignment> transientAssignments) {
		logger.debug("Saving new assignments for hit #{}", hitId);
		AwsHit hit = hitService.getById(hitId);
		Question question = hit.getRun().getQuestion();
		List<AwsHitAssignment> savedAssignments = new ArrayList<>();
		for (AwsHitAssignment taskAssignment : transientAssignments) {
			String assignmentId = taskAssignment.getAssignmentId();
			AwsHitAssignment existingAssignment = hit.getAssignmentById(assignmentId);

			if (existingAssignment == null) {
				// new assignment
				taskAssignment.setAwsHit(hit);
				hit.getAwsHitAssignments().add(taskAssignment);
				hitService.saveOrUpdate(hit);
				// The license comes from the argument, not from the hit.
				taskAssignment.setLicenseUUID(license.getUuid());
				initAssignmentAnswersInputsAndValues(taskAssignment.getAwsHitAssignmentAnswers(), question);

				// Any endpoint task assignment record with this id is deleted before the transient
				// instance takes over as the assignment to save.
				taskAssignmentService.deleteAssignment(assignmentId);
				// Reassigning lets the shared steps after the if treat new and existing
				// assignments the same way.
				existingAssignment = taskAssignment;

				String workerNativeId = taskAssignment.getWorkerNativeId();
				// Worker and activity-log lookup happen only for new assignments, using the hit's
				// sandbox flag; existing ones skip straight to the shared save.
				Worker worker = workerService.createOrReturnWorker(workerNativeId, license, hit.getSandboxInd());
				
				WorkerActivityLog activityLog = workerActivityLogService.getOrCreateWorkerActivityLog(hit.getRun(),
			            worker.getId(), workerNativeId, hit, question, taskAssignment);
			     // This call takes the log returned by the previous line, so the two must stay in
			     // this order.
			     workerActivityLogService.getOrCreateWorkerDatyActivityWithSpentTime(activityLog);
			}
			
			existingAssignment.setNeedSync(false);
			// Input data is merged before save, so the saved row carries it, for both new and
			// existing assignments.
			hitDataItemService.mergeInputDataToAssignment(existingAssignment, question);
			AwsHitAssignment savedAssignment = assignmentService.save(existingAssignment);
			savedAssignments.add(savedAssignment);
			
		}

		hitDataItemLogService.createAcceptSubmit(hit, savedAssignments);

	}

	/**
	 * The endpoint task is found by native id, and every assignment is stamped with its crowd's
	 * license UUID. This must happen before saveHitAssignment, which looks the license up by that
	 * UUID.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateAwsHitAssignmentsForStop(String nativeId, List<AwsHitAssignment> transientAssignments) {
		EndpointTask endpointTask = endpointTaskService.getByNativeId(nativeId);
		Run run = endpointTask.getRun();

		Map<AwsHitAssignment, String> approvedAssignments = new HashMap<>();

		Crowd crowd = endpointTask.getCrowd();
		try {
			for (AwsHitAssignment awsAssignment : transientAssignments) {
				awsAssignment.setLicenseUUID(crowd.getLicense().getUuid());
				// The map key is whatever saveHitAssignment returns, which is the stored row when
				// the id is already known. The map values are all empty strings here.
				AwsHitAssignment assignment = saveHitAssignment(endpointTask, awsAssignment);
				approvedAssignments.put(assignment, "");

				taskAssignmentService.deleteAssignment(assignment.getAssignmentId());
				initAssignmentAnswersInputsAndValues(awsAssignment.getAwsHitAssignmentAnswers(), run.getQuestion());
				updateWorkerActivityLogForStop(run, endpointTask, assignment);
			}
		} catch (ServiceUnavailableException e) {
			logger.error("Error update assignments for task #" + endpointTask.getNativeId(),e);
		}

		// Approval happens once after the loop, with the run's sandbox flag, even when the map is
		// empty.
		multipleEndpointStreamingService.approveAssignments(approvedAssignments, run.isSandboxInd());

	}

	/**
	 * Example: with sum 10, a driver percentage of 20 and a minimum fee of 1, the assignment fee
	 * is 2, which stays above the minimum. One master qualification at 5 percent adds 10*1*5/100 =
	 * 0.5, so the liability is 2.5.
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public double calculateLiability(double sum, String driverId, long assignmentAmount, int masterQualificationsAmount) {
		IDriver<IClient> driver = clientFactory.getDriver(driverId);
		
		double feeForAssignments = (sum * driver.getFeeDependsOnAssignmentAmount(assignmentAmount)) / 100;
		
		if (feeForAssignments < driver.getMinimumFee()) {
			feeForAssignments = driver.getMinimumFee();
		}
		
		// The master fee grows in step with the number of master qualifications; zero masters add
		// nothing.
		double feeForMasterQualifications = (sum * masterQualificationsAmount) * driver.getMasterFeePercentage() / 100;
		
		double liability = feeForAssignments + feeForMasterQualifications;
		
		if (liability < driver.getMinimumFee()) {
			liability = driver.getMinimumFee();
		}
		return liability;
	}

	/**
	 * If a row with this assignment id exists, it is returned as is and the incoming data is
	 * ignored. Otherwise the license is found by the assignment's licenseUUID, so callers must set
	 * it first. The worker native id is then replaced with the one on the worker that was created
	 * or found, before persisting.
	 */
	@Override
	public AwsHitAssignment saveHitAssignment(EndpointTask endpointTask, AwsHitAssignment assignment) {
		AwsHitAssignment result = assignmentService.getByAssignmentId(assignment.getAssignmentId());
		if (result == null) {
			License license = licenseService.getByUUID(assignment.getLicenseUUID());
			Worker worker = workerService.createOrReturnWorker(assignment.getWorkerNativeId(), license, endpointTask.isSandboxInd());
			assignment.setAwsHit(endpointTask.getAwsHit());
			assignment.setWorkerNativeId(worker.getNativeWorkerId());
			assignmentService.saveOrUpdate(assignment);
			result = assignment;
		}
		return result;

	}

	@Override
	public void initAssignmentAnswersInputsAndValues(List<AwsHitAssignmentAnswer> awsAssignmentAnswers, Question question) {
		for (AwsHitAssignmentAnswer answer : awsAssignmentAnswers) {
			answer.initFormInputNameFields(question);
			clearPreSignedS3Url(answer);
		}
	}

	/**
	 * Only values recognised as secured S3 bucket URLs are rewritten; any other value is left as
	 * it is.
	 */
	private void clearPreSignedS3Url(AwsHitAssignmentAnswer answer) {
		String answerValue = answer.getFormInputValue();
		if (securedDocumentsHandler.isSecuredS3BucketUrl(answerValue)) {
			answer.setFormInputValue(securedDocumentsHandler.clearPreSignedURL(answerValue));
		}
	}

	/**
	 * Only SUBMITTED adds reward and an accept count of 1, and adds liability only when the worker
	 * has a driver id. REJECTED adds a reject count of 1. Any other status sends all zeros.
	 */
	private void updateWorkerActivityLogForStop(Run run, EndpointTask endpointTask, AwsHitAssignment assignment) {
		// The worker was created or found by saveHitAssignment earlier in the caller's loop, so
		// this lookup by native id follows from it.
		Worker worker = workerService.getByNativeId(assignment.getWorkerNativeId());

		int accept = 0;
		int reject = 0;
		double reward = 0d;
		double liability = 0d;

		if (assignment.getStatus() == AwsHitAssignmentProcessingStatus.SUBMITTED) {
			reward = assignmentPriceService.getAssingmentPrice(assignment);
			accept = 1;
			String driverId = worker.getEndpointDriverId();
			if (driverId != null) {
				Question question = run.getQuestion();
				Set<QualificationRequirement> requirements = qualificationService.getQualificationRequirementsByRun(run.getUuid());
				int masterQualificationsAmount = QualificationUtil.getSizeMasterQualificationRequired(requirements);
				// The assignment amount passed here is the question's maximum assignments, not the
				// number submitted.
				liability = calculateLiability(reward, driverId, question.getMaxAssignments(), masterQualificationsAmount);
			}
		}
		
		if (assignment.getStatus() == AwsHitAssignmentProcessingStatus.REJECTED) {
			reject = 1;
		}

		WorkerDTO workerDTO = new WorkerDTO(worker.getId(), worker.getNativeWorkerId());

		// This is called for every status, so an assignment that is neither submitted nor rejected
		// still passes through with zero counts.
		workerActivityLogService.updateWorkerStats(
				run, 
				workerDTO, 
				endpointTask.getAwsHit(),
				run.getQuestion(), 
				assignment, 
				0,
				0, 
				accept, 
				reject, 
				reward,
				liability, 
				null, 
				false);

		// Totals are recomputed only after the per-worker stats for this assignment have been
		// written.
		workerActivityLogService.updateTotal(run.getUuid(), assignment.getWorkerNativeId(), assignment.getAssignmentId(), null);
		workerActivityLogService.updateTotalCost(assignment.getAssignmentId());
	}

}
