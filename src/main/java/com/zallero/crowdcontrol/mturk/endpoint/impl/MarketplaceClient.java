/*
 * Talks to one marketplace account in one environment by resolving an account handle from the
 * license's access key and the driver's URL for that environment, then mapping each IClient call
 * onto that handle and converting marketplace records into EndpointTask, AwsHitAssignment,
 * QualificationDTO and WorkerProfile objects. Each catch first checks whether the marketplace was
 * unreachable and then throws ServiceUnavailableException; other refusals become false, null, a
 * per-item error entry, an error string or UnsuccessfulOperationException depending on the method.
 * Batch methods resolve the account once and loop, so an unreachable marketplace stops a batch
 * partway with earlier items already done.
 */
package com.zallero.crowdcontrol.mturk.endpoint.impl;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.NotifyWorkersServiceResult;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.exception.ServiceUnavailableException;
import com.zallero.crowdcontrol.mturk.impl.CreateHitsContext;
import com.zallero.crowdcontrol.mturk.impl.ExtendHitContext;
import com.zallero.crowdcontrol.mturk.sandbox.MarketplaceException;
import com.zallero.crowdcontrol.mturk.sandbox.MarketplaceServer;
import com.zallero.crowdcontrol.mturk.utils.AmazonNotificationContext;
import com.zallero.crowdcontrol.mturk.utils.MturkClientUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CreateEndpointTaskResult;
import com.zallero.requester.dto.QualificationDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.zallero.worker.model.profile.WorkerProfile;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of one marketplace account (the license's access key) in one environment. Marketplace errors on batch
 * calls are logged and give false for that id; an unreachable marketplace gives ServiceUnavailableException.
 */
public class MarketplaceClient implements IClient {

	private static final Logger logger = LoggerFactory.getLogger(MarketplaceClient.class);

	/** Shortest task lifetime, in seconds. */
	private static final long MIN_LIFETIME_SECONDS = 3600L;
	/** Time a worker has for one assignment, in seconds. */
	private static final long ASSIGNMENT_DURATION_SECONDS = 3600L;
	/** Time after which submitted work is approved by the marketplace itself, in seconds. */
	private static final long AUTO_APPROVAL_DELAY_SECONDS = 30L * 24L * 3600L;
	/**
	 * grantBonus accepts only this currency, compared ignoring case, or no currency at all.
	 */
	private static final String DEFAULT_CURRENCY = "USD";

	/**
	 * All three are fixed at construction, but the access key is read from the license on every
	 * account() call, so changed endpoint settings apply to the next call.
	 */
	private final MarketplaceDriver driver;
	private final License license;
	private final boolean sandbox;

	public MarketplaceClient(MarketplaceDriver driver, License license, boolean sandbox) {
		this.driver = driver;
		this.license = license;
		this.sandbox = sandbox;
	}

	/**
	 * Resolves the account for this client from the driver's URL for the client's environment and
	 * the license's access key, which is null when the license has no endpoint settings.
	 */
	private MarketplaceServer.Account account() {
		String accessKey = license.getEndpointConfig() == null ? null : license.getEndpointConfig().getAccessKey();
		try {
			return MarketplaceServer.at(driver.getEndpointUrl(sandbox)).account(accessKey);
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	/**
	 * Returns ServiceUnavailableException for an unreachable marketplace and any other
	 * MarketplaceException unchanged; the RuntimeException return type shows MarketplaceException
	 * is unchecked, which is what lets it pass through the Runnable in call.
	 */
	private RuntimeException translate(MarketplaceException e) {
		if (e.isUnavailable()) {
			return new ServiceUnavailableException(e.getMessage(), e);
		}
		return e;
	}

	// ------------------------------------------------------------------ task types and tasks

	@Override
	public String createHITType(Run run, Crowd crowd, boolean runPriceChanged, boolean rework,
			Set<QualificationRequirement> requirements) {
		Double price = run.getDescription().getCurrentCrowdPrice(crowd);
		// A missing price gives a zero reward; the price is rounded half up to cents, so 0.125
		// becomes 0.13.
		BigDecimal reward = BigDecimal.valueOf(price == null ? 0d : price).setScale(2, RoundingMode.HALF_UP);
		String title = run.getCampaign().getTitle();
		// Only the title gets the rework marker; the second argument below keeps the plain
		// campaign title.
		if (rework) {
			title = title + " (rework)";
		}
		List<String> requirementList = new ArrayList<>();
		if (requirements != null) {
			for (QualificationRequirement requirement : requirements) {
				Qualification qualification = requirement.getQualification();
				QualificationLicense qualificationLicense = qualification == null ? null
						: qualification.getQualificationLicense(crowd.getLicense());
				// The type id comes from the qualification's entry for the crowd's license in this
				// client's environment; without such an entry the qualification's uuid is used
				// instead.
				String typeId = qualificationLicense == null ? (qualification == null ? null : qualification.getUuid())
						: qualificationLicense.getQualificationTypeId(sandbox);
				// Each requirement is sent as "typeId=value", e.g. type id Q1 with value 80 gives
				// "Q1=80".
				requirementList.add(typeId + "=" + requirement.getValue());
			}
		}
		try {
			return account().registerHitType(title, run.getCampaign().getTitle(), null, reward,
					ASSIGNMENT_DURATION_SECONDS, AUTO_APPROVAL_DELAY_SECONDS, requirementList);
		} catch (MarketplaceException e) {
			logger.error("Failed to create HIT type for run {}: {}", run.getUuid(), e.getMessage());
			if (e.isUnavailable()) {
				throw translate(e);
			}
			// Any refusal other than unavailability is logged and reported as a null type id, so
			// callers must check for null.
			return null;
		}
	}

	@Override
	public void setHITTypeNotification(String hitTypeId, AmazonNotificationContext notificationContext) {
		try {
			account().setHitTypeNotification(hitTypeId, notificationContext.getDestination(),
					notificationContext.getTransport(), notificationContext.getEventTypes());
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public void syncCategories(List<WorkCategory> workCategories, List<WorkSetting> workSettings) {
		// Resolved before the try because account() translates its own errors.
		MarketplaceServer.Account account = account();
		try {
			if (workCategories != null) {
				for (WorkCategory category : workCategories) {
					if (category != null) {
						// Plain categories are registered by name, then each setting that has a
						// category as "category/setting", e.g. "Images/Tagging"; null entries and
						// settings without a category are skipped.
						account.registerCategory(category.getName());
					}
				}
			}
			if (workSettings != null) {
				for (WorkSetting setting : workSettings) {
					if (setting != null && setting.getCategoryName() != null) {
						account.registerCategory(setting.getCategoryName() + "/" + setting.getName());
					}
				}
			}
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public CreateEndpointTaskResult createEndpointTasks(CreateHitsContext context) {
		CreateEndpointTaskResult result = new CreateEndpointTaskResult();
		Run run = context.getRun();
		Crowd crowd = context.getCrowd();
		// Every hit in the context goes onto the one task type the run has for this crowd.
		String hitTypeId = run.getRunHitTypeIdByCrowd(crowd, false);
		MarketplaceServer.Account account = account();
		for (AwsHit hit : context.getHits()) {
			String suffix = context.getHitSuffix(hit.getId());
			// The request token is the hit's uuid, with the context's suffix for that hit appended
			// after a dash when there is one: uuid u1 and suffix 2 give "u1-2".
			String token = suffix == null ? hit.getUuid() : hit.getUuid() + "-" + suffix;
			// Math.toIntExact throws ArithmeticException when the run's assignment count does not
			// fit in an int.
			int maxAssignments = Math.toIntExact(run.getQuestion().getMaxAssignments());
			try {
				MarketplaceServer.Hit created = account.createHit(hitTypeId,
						MturkClientUtils.createExternalURL(run.getQuestion().getExternalFormUrl(), hit),
						maxAssignments, lifetimeSeconds(run), hit.getUuid(), token);
				EndpointTask task = new EndpointTask();
				task.setRun(run);
				task.setCrowd(crowd);
				task.setSandboxInd(sandbox);
				// fill sets the creation time that the submission date below is copied from, so it
				// has to run first.
				fill(task, created);
				result.getEndpointTasks().add(task);
				// the hit is on the marketplace now; a worker who takes the task is linked to it
				hit.setProcessingStatus(AwsHitProcessingStatusEnum.SUBMITTED);
				hit.setSubmissionDate(task.getCreationTime());
			} catch (MarketplaceException e) {
				// An unreachable marketplace aborts the rest of the batch; tasks created before
				// that stay on the marketplace and their hits are already marked SUBMITTED, but
				// the partial result is not returned.
				if (e.isUnavailable()) {
					throw translate(e);
				}
				logger.error("Failed to create task for hit {}: {}", hit.getId(), e.getMessage());
				// Other refusals are kept per hit and the loop moves on to the next hit.
				result.getErrorHitMessages().put(hit, e.getMessage());
			}
		}
		return result;
	}

	@Override
	public List<EndpointTask> recreateEndpointTasks(List<EndpointTask> endpointTasks, String hitTypeId, long frameHeight,
			long maxAssignments) {
		List<EndpointTask> result = new ArrayList<>();
		MarketplaceServer.Account account = account();
		for (EndpointTask old : endpointTasks) {
			try {
				// The old task is looked up on this client's account to copy its question and
				// annotation.
				MarketplaceServer.Hit oldHit = account.getHit(old.getNativeId());
				String question = oldHit == null ? null : oldHit.getQuestion();
				String annotation = oldHit == null ? null : oldHit.getRequesterAnnotation();
				if (oldHit == null && old.getAwsHit() != null && old.getRun() != null) {
					// moved from another crowd's account: placed with the hit it was linked to while moving
					question = MturkClientUtils.createExternalURL(old.getRun().getQuestion().getExternalFormUrl(), old.getAwsHit());
					annotation = old.getAwsHit().getUuid();
				}
				// Without a run the new task gets the shortest lifetime, one hour.
				long lifetime = old.getRun() == null ? MIN_LIFETIME_SECONDS : lifetimeSeconds(old.getRun());
				// The old task's migration token is reused as the request token of the new
				// marketplace task.
				MarketplaceServer.Hit created = account.createHit(hitTypeId, question, (int) maxAssignments, lifetime,
						annotation, old.getTaskMigrationToken());
				// the task keeps its record and its hit, now placed as the new marketplace task
				fill(old, created);
				result.add(old);
			} catch (MarketplaceException e) {
				if (e.isUnavailable()) {
					throw translate(e);
				}
				// A failed task is only logged and left out of the result, so the returned list
				// can be shorter than the input.
				logger.error("Failed to re-create task {}: {}", old.getNativeId(), e.getMessage());
			}
		}
		return result;
	}

	@Override
	public EndpointTask getEndpointTask(String nativeId) {
		try {
			MarketplaceServer.Hit hit = account().getHit(nativeId);
			// Crowd and run are not set on the returned task; only the sandbox flag and the
			// marketplace fields are.
			if (hit == null) {
				return null;
			}
			EndpointTask task = new EndpointTask();
			task.setSandboxInd(sandbox);
			fill(task, hit);
			return task;
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public Map<String, EndpointTask> getEndpointTasks(Collection<String> nativeIds) {
		Map<String, EndpointTask> result = new LinkedHashMap<>();
		for (String nativeId : nativeIds) {
			// Fetches each id on its own; unknown ids get no entry, and an unreachable marketplace
			// abandons the whole map.
			EndpointTask task = getEndpointTask(nativeId);
			if (task != null) {
				result.put(nativeId, task);
			}
		}
		return result;
	}

	@Override
	public List<EndpointTask> searchTasks(int maxResults) {
		try {
			List<EndpointTask> result = new ArrayList<>();
			// Each task found is mapped as in getEndpointTask, without crowd or run.
			for (MarketplaceServer.Hit hit : account().searchHits(maxResults)) {
				EndpointTask task = new EndpointTask();
				task.setSandboxInd(sandbox);
				fill(task, hit);
				result.add(task);
			}
			return result;
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public Map<String, List<String>> getReviewableHitIds(int pageNumber, int pageSize, List<String> hitTypeIds) {
		Map<String, List<String>> result = new LinkedHashMap<>();
		MarketplaceServer.Account account = account();
		try {
			for (String hitTypeId : hitTypeIds) {
				// One marketplace call per type id in the given order; the result keeps that
				// order, and a repeated type id keeps one entry.
				result.put(hitTypeId, account.getReviewableHitIds(hitTypeId, pageNumber, pageSize));
			}
		} catch (MarketplaceException e) {
			throw translate(e);
		}
		return result;
	}

	@Override
	public boolean extendHIT(ExtendHitContext context) {
		EndpointTask task = context.getEndpointTask();
		try {
			// Adds the context's extra assignments and seconds in one call, using the task's own
			// extend token.
			account().extendHit(task.getNativeId(), context.getMaxAssignmentsIncrement(),
					context.getExpirationIncrementInSeconds(), task.getExtendToken());
			return true;
		} catch (MarketplaceException e) {
			if (e.isUnavailable()) {
				throw translate(e);
			}
			logger.error("Failed to extend task {}: {}", task.getNativeId(), e.getMessage());
			return false;
		}
	}

	@Override
	public Map<String, Boolean> extendHITs(Map<String, Map.Entry<Integer, String>> nativeIdIncrementTimeTokenMap) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		MarketplaceServer.Account account = account();
		for (Map.Entry<String, Map.Entry<Integer, String>> entry : nativeIdIncrementTimeTokenMap.entrySet()) {
			final String nativeId = entry.getKey();
			final Map.Entry<Integer, String> increment = entry.getValue();
			// Only time is added here: the assignment increment is 0, the seconds come from the
			// entry's key and the request token from its value.
			result.put(nativeId, call(nativeId, "extend", () -> account.extendHit(nativeId, 0, increment.getKey(),
					increment.getValue())));
		}
		return result;
	}

	@Override
	public Map<String, Boolean> reviewing(List<String> nativeIds, boolean revert) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String nativeId : nativeIds) {
			// Every id is tried even after a refusal; only an unreachable marketplace stops the
			// loop.
			result.put(nativeId, call(nativeId, "set reviewing", () -> account.setHitReviewing(nativeId, revert)));
		}
		return result;
	}

	@Override
	public Map<String, Boolean> disableHITs(List<String> nativeIds) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String nativeId : nativeIds) {
			result.put(nativeId, call(nativeId, "disable", () -> account.disableHit(nativeId)));
		}
		return result;
	}

	@Override
	public Map<String, Boolean> disposeHITs(List<String> nativeIds) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String nativeId : nativeIds) {
			result.put(nativeId, call(nativeId, "dispose", () -> account.disposeHit(nativeId)));
		}
		return result;
	}

	@Override
	public Map<String, Boolean> forceExpireHITs(List<String> nativeIds) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String nativeId : nativeIds) {
			result.put(nativeId, call(nativeId, "expire", () -> account.forceExpireHit(nativeId)));
		}
		return result;
	}

	// ------------------------------------------------------------------ assignments

	@Override
	public List<AwsHitAssignment> getAssignmentsForHIT(String nativeId, AssignmentStatus[] statuses) {
		try {
			List<AwsHitAssignment> result = new ArrayList<>();
			// A null statuses array is passed on as a null filter, not as an empty list.
			List<AssignmentStatus> filter = statuses == null ? null : Arrays.asList(statuses);
			for (MarketplaceServer.Assignment source : account().listAssignments(nativeId, filter)) {
				result.add(toAssignment(source));
			}
			return result;
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public Map<String, Boolean> approveAssignment(Map<String, String> assignmentIdFeedbackMap) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : assignmentIdFeedbackMap.entrySet()) {
			String id = entry.getKey();
			// Each assignment gets the feedback text stored as its map value; a refusal gives
			// false for that id only.
			result.put(id, call(id, "approve", () -> account.approveAssignment(id, entry.getValue())));
		}
		return result;
	}

	@Override
	public Map<String, Boolean> rejectAssignment(Map<String, String> assignmentIdFeedbackMap) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : assignmentIdFeedbackMap.entrySet()) {
			String id = entry.getKey();
			result.put(id, call(id, "reject", () -> account.rejectAssignment(id, entry.getValue())));
		}
		return result;
	}

	@Override
	public boolean approveRejectedAssignment(String assignmentId, String feedbackMessage) {
		MarketplaceServer.Account account = account();
		// A single id still goes through call, so a refusal gives false rather than an exception.
		return call(assignmentId, "approve rejected", () -> account.approveRejectedAssignment(assignmentId, feedbackMessage));
	}

	// ------------------------------------------------------------------ workers

	@Override
	public Map<String, Boolean> blockWorker(Map<String, String> workerIdReasonMap) {
		MarketplaceServer.Account account = account();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : workerIdReasonMap.entrySet()) {
			String workerId = entry.getKey();
			result.put(workerId, call(workerId, "block", () -> account.blockWorker(workerId, entry.getValue())));
		}
		return result;
	}

	@Override
	public String grantBonus(String nativeWorkerId, Double amount, String currencyCode, String assignmentId, String reason) {
		// A null currency counts as the default; any other currency is refused with a message
		// before the marketplace is asked.
		if (currencyCode != null && !DEFAULT_CURRENCY.equalsIgnoreCase(currencyCode)) {
			return "Currency " + currencyCode + " is not supported";
		}
		if (amount == null) {
			return "Bonus amount is missing";
		}
		try {
			// Rounded half up to cents, e.g. 1.005 becomes 1.01.
			BigDecimal value = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
			// The request token joins the assignment id and the rounded amount, e.g. "A7-1.01", so
			// repeating the same bonus for the same assignment sends the same token.
			account().grantBonus(nativeWorkerId, value, assignmentId, reason, assignmentId + "-" + value.toPlainString());
			return null;
		} catch (MarketplaceException e) {
			if (e.isUnavailable()) {
				throw translate(e);
			}
			return e.getMessage();
		}
	}

	@Override
	public Map<String, String> notifyWorkers(List<String> workerIds, String subject, String message, MessageTypeEnum type) {
		// Calls the full variant without a task type and keeps only the per-worker errors.
		return notifyWorkersAndGetResponse(workerIds, subject, message, type, null).getErrorMessages();
	}

	@Override
	public NotifyWorkersServiceResult notifyWorkersAndGetResponse(List<String> workerIds, String subject, String message,
			MessageTypeEnum type, String hitTypeId) {
		NotifyWorkersServiceResult result = new NotifyWorkersServiceResult();
		MarketplaceServer.Account account = account();
		try {
			for (String workerId : workerIds) {
				String error = account.notifyWorker(workerId, subject, message);
				if (error == null) {
					result.getNotifiedWorkerIds().add(workerId);
				} else {
					result.getErrorMessages().put(workerId, error);
					// After a failed message the worker is looked up; an unknown or inactive
					// worker also goes into the inactive set, so one id can sit both there and in
					// the error map.
					MarketplaceServer.Worker worker = account.getWorker(workerId);
					if (worker == null || !worker.isActive()) {
						result.getInactiveWorkerIds().add(workerId);
					}
				}
			}
		} catch (MarketplaceException e) {
			// An unreachable marketplace discards the partial result, including workers already
			// notified.
			throw translate(e);
		}
		return result;
	}

	@Override
	public WorkerProfile getWorkerProfile(String nativeWorkerId) {
		try {
			Map<String, String> values = account().getWorkerProfile(nativeWorkerId);
			// Null when the marketplace has no profile for the worker; otherwise the profile wraps
			// the raw key-value map.
			if (values == null) {
				return null;
			}
			WorkerProfile profile = new WorkerProfile();
			profile.setMap(values);
			return profile;
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public BigDecimal getAccountBalance() {
		try {
			return account().getAccountBalance();
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	// ------------------------------------------------------------------ qualifications

	@Override
	public String createQualification(CustomQualification qualification, License license)
			throws UnsuccessfulOperationException {
		try {
			// The qualification's name is sent as both of the first two arguments; failures become
			// UnsuccessfulOperationException through unsuccessful.
			return account().createQualificationType(qualification.getName(), qualification.getName(), qualification.isActive());
		} catch (MarketplaceException e) {
			throw unsuccessful(e);
		}
	}

	@Override
	public boolean updateQualification(CustomQualification qualification, QualificationLicense qualificationLicense)
			throws UnsuccessfulOperationException {
		String typeId = qualificationLicense == null ? null : qualificationLicense.getQualificationTypeId(sandbox);
		// Without a type id for this environment nothing is sent and false is returned.
		if (typeId == null) {
			return false;
		}
		try {
			account().updateQualificationType(typeId, qualification.getName(), qualification.isActive());
			return true;
		} catch (MarketplaceException e) {
			throw unsuccessful(e);
		}
	}

	@Override
	public List<CustomQualification> getAllCustomQualifications(License license) {
		try {
			List<CustomQualification> result = new ArrayList<>();
			// Only name and active state are copied from each marketplace type.
			for (MarketplaceServer.QualificationType type : account().getQualificationTypes()) {
				CustomQualification qualification = new CustomQualification();
				qualification.setName(type.getName());
				qualification.setActive(type.isActive());
				result.add(qualification);
			}
			return result;
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public List<QualificationDTO> getQualificationsForQualificationType(String qualificationTypeId) {
		try {
			List<QualificationDTO> result = new ArrayList<>();
			// Maps every granted qualification of the type to a DTO with type id, worker id, value
			// and grant time.
			for (MarketplaceServer.Qualification source : account().getQualificationsForType(qualificationTypeId)) {
				QualificationDTO dto = new QualificationDTO();
				dto.setQualificationTypeId(source.getQualificationTypeId());
				dto.setWorkerId(source.getWorkerId());
				dto.setValue(source.getValue());
				dto.setGrantTime(source.getGrantTime());
				result.add(dto);
			}
			return result;
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	@Override
	public boolean assignQualification(AssignQualificationBean qualificationBean, License license)
			throws UnsuccessfulOperationException {
		try {
			// A bean without a score grants 1, through score.
			account().assignQualification(qualificationBean.getQualificationTypeId(), qualificationBean.getNativeWorkerId(),
					score(qualificationBean));
			return true;
		} catch (MarketplaceException e) {
			throw unsuccessful(e);
		}
	}

	@Override
	public boolean updateQualificationScore(AssignQualificationBean qualificationBean) throws UnsuccessfulOperationException {
		try {
			account().updateQualificationScore(qualificationBean.getQualificationTypeId(),
					qualificationBean.getNativeWorkerId(), score(qualificationBean));
			return true;
		} catch (MarketplaceException e) {
			throw unsuccessful(e);
		}
	}

	@Override
	public boolean revokeQualification(String nativeWorkerId, String qualificationTypeId, String reason) {
		MarketplaceServer.Account account = account();
		// The worker id is what gets logged on a refusal, with the type id in the operation text.
		return call(nativeWorkerId, "revoke " + qualificationTypeId,
				() -> account.revokeQualification(qualificationTypeId, nativeWorkerId, reason));
	}

	@Override
	public Integer getQualificationScore(String qualificationTypeId, String nativeWorkerId) {
		try {
			MarketplaceServer.Qualification qualification = account().getQualification(qualificationTypeId, nativeWorkerId);
			// Null when the worker holds no qualification of that type.
			return qualification == null ? null : qualification.getValue();
		} catch (MarketplaceException e) {
			throw translate(e);
		}
	}

	// ------------------------------------------------------------------ internals

	private static int score(AssignQualificationBean bean) {
		// A null score defaults to 1, so a bean built with score null assigns 1.
		return bean.getScore() == null ? 1 : bean.getScore();
	}

	/**
	 * Returns the exception so callers can write throw unsuccessful(e); for an unreachable
	 * marketplace it throws ServiceUnavailableException itself instead of returning.
	 */
	private UnsuccessfulOperationException unsuccessful(MarketplaceException e) {
		if (e.isUnavailable()) {
			throw translate(e);
		}
		return new UnsuccessfulOperationException(e.getMessage());
	}

	/**
	 * Runs one marketplace operation: true when done, false (logged) when refused.
	 */
	private boolean call(String id, String operation, Runnable action) {
		// Shared by the batch methods so each id gets its own try: a refusal is logged at warn and
		// gives false, while an unreachable marketplace is rethrown and ends the caller's loop.
		try {
			action.run();
			return true;
		} catch (MarketplaceException e) {
			if (e.isUnavailable()) {
				throw translate(e);
			}
			logger.warn("Marketplace could not {} {}: {}", operation, id, e.getMessage());
			return false;
		}
	}

	private static long lifetimeSeconds(Run run) {
		// The question's expiry time is divided by 1000 and treated as seconds, with a floor of
		// one hour: 7,200,000 gives 7200 seconds, while 1,800,000 gives 1800 and is raised to
		// 3600; a run with no question gets 3600.
		long expiredTime = run.getQuestion() == null ? 0L : run.getQuestion().getExpiredTime();
		return Math.max(expiredTime / 1000L, MIN_LIFETIME_SECONDS);
	}

	/**
	 * Copies the marketplace's view of a task onto the given task, overwriting native id, type id,
	 * times, assignment count and status; run, crowd and sandbox flag are left alone.
	 */
	private static void fill(EndpointTask task, MarketplaceServer.Hit hit) {
		task.setNativeId(hit.getHitId());
		task.setNativeTypeId(hit.getHitTypeId());
		task.setCreationTime(hit.getCreationTime());
		task.setExpirationDate(hit.getExpiration());
		task.setMaxAssignments(hit.getMaxAssignments());
		task.setStatus(toStatus(hit.getStatus()));
	}

	private static EndpointTaskStatusEnum toStatus(MarketplaceServer.HitStatus status) {
		switch (status) {
		case ASSIGNABLE:
		// An unassignable marketplace task still counts as assignable here.
		case UNASSIGNABLE:
			return EndpointTaskStatusEnum.ASSIGNABLE;
		case REVIEWABLE:
			return EndpointTaskStatusEnum.REVIEWABLE;
		case REVIEWING:
			return EndpointTaskStatusEnum.REVIEWING;
		case DISPOSED:
			return EndpointTaskStatusEnum.DISPOSED;
		// Any other marketplace status maps to ERROR.
		default:
			return EndpointTaskStatusEnum.ERROR;
		}
	}

	private AwsHitAssignment toAssignment(MarketplaceServer.Assignment source) {
		AwsHitAssignment assignment = new AwsHitAssignment();
		assignment.setAssignmentId(source.getAssignmentId());
		assignment.setWorkerNativeId(source.getWorkerId());
		assignment.setAcceptTime(source.getAcceptTime());
		assignment.setSubmitTime(source.getSubmitTime());
		assignment.setApprovalTime(source.getApprovalTime());
		assignment.setRejectionTime(source.getRejectionTime());
		// Each assignment is tagged with the uuid of this client's license.
		assignment.setLicenseUUID(license.getUuid());
		assignment.setStatus(toProcessingStatus(source.getStatus()));
		// Set from the raw answer map, before blank keys are filtered out below.
		assignment.setMturkSubmitEmpty(source.getAnswers().isEmpty());
		List<AwsHitAssignmentAnswer> answers = new ArrayList<>();
		Map<String, AwsHitAssignmentAnswer> answerMap = new LinkedHashMap<>();
		Map<String, AwsHitAssignmentAnswer> knownValuesMap = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : source.getAnswers().entrySet()) {
			if (StringUtils.isNotBlank(entry.getKey())) {
				// createAnswerAndCheck also fills answerMap and knownValuesMap, which the two
				// marking steps below read.
				answers.add(MturkClientUtils.createAnswerAndCheck(assignment, entry.getKey(), entry.getValue(), answerMap,
						knownValuesMap));
			}
		}
		// Marking runs only after every answer has been collected, and correct answers are marked
		// before gold ones.
		MturkClientUtils.markCorrectAnswers(answerMap, knownValuesMap);
		MturkClientUtils.markAnswersAsGold(answerMap, knownValuesMap);
		assignment.setAwsHitAssignmentAnswers(answers);
		return assignment;
	}

	private static AwsHitAssignmentProcessingStatus toProcessingStatus(AssignmentStatus status) {
		if (status == AssignmentStatus.APPROVED) {
			return AwsHitAssignmentProcessingStatus.APPROVED;
		}
		if (status == AssignmentStatus.REJECTED) {
			return AwsHitAssignmentProcessingStatus.REJECTED;
		}
		// Every other status, null included, counts as SUBMITTED.
		return AwsHitAssignmentProcessingStatus.SUBMITTED;
	}
}
