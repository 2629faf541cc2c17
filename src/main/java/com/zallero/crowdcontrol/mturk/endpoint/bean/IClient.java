package com.zallero.crowdcontrol.mturk.endpoint.bean;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.NotifyWorkersServiceResult;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.crowdcontrol.mturk.impl.CreateHitsContext;
import com.zallero.crowdcontrol.mturk.impl.ExtendHitContext;
import com.zallero.crowdcontrol.mturk.utils.AmazonNotificationContext;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CreateEndpointTaskResult;
import com.zallero.requester.dto.QualificationDTO;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.zallero.worker.model.profile.WorkerProfile;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client of one crowd marketplace account in one environment (sandbox or production). Batch calls answer per id
 * whether the marketplace did it. Calls throw ServiceUnavailableException when the marketplace cannot be reached.
 */
public interface IClient {

	// ------------------------------------------------------------------ task types and tasks

	String createHITType(Run run, Crowd crowd, boolean runPriceChanged, boolean rework,
			Set<QualificationRequirement> requirements);

	void setHITTypeNotification(String hitTypeId, AmazonNotificationContext notificationContext);

	void syncCategories(List<WorkCategory> workCategories, List<WorkSetting> workSettings);

	/**
	 * A task that fails on the marketplace is reported in the result with its error and does not
	 * stop the other tasks.
	 */
	CreateEndpointTaskResult createEndpointTasks(CreateHitsContext context);

	/**
	 * New tasks of the given type for the given tasks, with the same crowd, run and environment.
	 */
	List<EndpointTask> recreateEndpointTasks(List<EndpointTask> endpointTasks, String hitTypeId, long frameHeight,
			long maxAssignments);

	/**
	 * The task as the marketplace has it now, or null when the marketplace does not know it.
	 */
	EndpointTask getEndpointTask(String nativeId);

	/**
	 * Keyed by native id. Ids the marketplace does not know are left out, so the map can be
	 * smaller than the input.
	 */
	Map<String, EndpointTask> getEndpointTasks(Collection<String> nativeIds);

	/**
	 * Returns at most maxResults tasks.
	 */
	List<EndpointTask> searchTasks(int maxResults);

	/**
	 * Native ids of the reviewable tasks per task type, one page of the given size for each type. Every type asked
	 * for has an entry.
	 */
	Map<String, List<String>> getReviewableHitIds(int pageNumber, int pageSize, List<String> hitTypeIds);

	/**
	 * False when the marketplace refuses the extension. An unreachable marketplace still throws.
	 */
	boolean extendHIT(ExtendHitContext context);

	/**
	 * Extends each task by the given number of seconds, with the given request token.
	 */
	Map<String, Boolean> extendHITs(Map<String, Map.Entry<Integer, String>> nativeIdIncrementTimeTokenMap);

	Map<String, Boolean> reviewing(List<String> nativeIds, boolean revert);

	/**
	 * Each id is tried on its own, so a refusal for one id does not stop the rest.
	 */
	Map<String, Boolean> disableHITs(List<String> nativeIds);

	Map<String, Boolean> disposeHITs(List<String> nativeIds);

	Map<String, Boolean> forceExpireHITs(List<String> nativeIds);

	// ------------------------------------------------------------------ assignments

	/**
	 * Submitted work of a task with the given statuses; no status means all.
	 */
	List<AwsHitAssignment> getAssignmentsForHIT(String nativeId, AssignmentStatus[] statuses);

	/**
	 * Keys are assignment ids and values the feedback text. The result is keyed by the same
	 * assignment ids.
	 */
	Map<String, Boolean> approveAssignment(Map<String, String> assignmentIdFeedbackMap);

	Map<String, Boolean> rejectAssignment(Map<String, String> assignmentIdFeedbackMap);

	/**
	 * False when the marketplace refuses.
	 */
	boolean approveRejectedAssignment(String assignmentId, String feedbackMessage);

	// ------------------------------------------------------------------ workers

	Map<String, Boolean> blockWorker(Map<String, String> workerIdReasonMap);

	/**
	 * Returns null when the bonus was paid, else the marketplace's error.
	 */
	String grantBonus(String nativeWorkerId, Double amount, String currencyCode, String assignmentId, String reason);

	/**
	 * Error text per worker who did not get the message.
	 */
	Map<String, String> notifyWorkers(List<String> workerIds, String subject, String message, MessageTypeEnum type);

	/**
	 * Unlike notifyWorkers, this also reports which workers got the message and which are no
	 * longer active. hitTypeId may be null.
	 */
	NotifyWorkersServiceResult notifyWorkersAndGetResponse(List<String> workerIds, String subject, String message,
			MessageTypeEnum type, String hitTypeId);

	/**
	 * Null when the marketplace has no profile for the worker.
	 */
	WorkerProfile getWorkerProfile(String nativeWorkerId);

	BigDecimal getAccountBalance();

	// ------------------------------------------------------------------ qualifications

	String createQualification(CustomQualification qualification, License license) throws UnsuccessfulOperationException;

	/**
	 * False when there is nothing to update, that is, no type id for this environment. A refusal
	 * throws UnsuccessfulOperationException.
	 */
	boolean updateQualification(CustomQualification qualification, QualificationLicense qualificationLicense)
			throws UnsuccessfulOperationException;

	List<CustomQualification> getAllCustomQualifications(License license);

	List<QualificationDTO> getQualificationsForQualificationType(String qualificationTypeId);

	/**
	 * A refusal throws UnsuccessfulOperationException rather than returning false.
	 */
	boolean assignQualification(AssignQualificationBean qualificationBean, License license)
			throws UnsuccessfulOperationException;

	boolean updateQualificationScore(AssignQualificationBean qualificationBean) throws UnsuccessfulOperationException;

	/**
	 * Returns false on a refusal. Unlike assign and update, this does not throw
	 * UnsuccessfulOperationException.
	 */
	boolean revokeQualification(String nativeWorkerId, String qualificationTypeId, String reason);

	/**
	 * The worker's score of the qualification type, or null when the worker does not have it.
	 */
	Integer getQualificationScore(String qualificationTypeId, String nativeWorkerId);
}
