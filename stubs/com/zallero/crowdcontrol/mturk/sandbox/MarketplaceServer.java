/*
 * Stands in for the crowd marketplace (the Mechanical Turk requester service, production and sandbox),
 * which cannot be reached from here. It keeps HIT types, HITs, assignments, workers, qualifications,
 * bonuses, messages and the account balance in memory, one server per endpoint URL and one account per
 * access key. The project's client reaches it through the endpoint URL settings, which point at this machine.
 */
package com.zallero.crowdcontrol.mturk.sandbox;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MarketplaceServer {

	private static final Map<String, MarketplaceServer> SERVERS = new ConcurrentHashMap<>();

	private final String url;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private volatile boolean available = true;

	private MarketplaceServer(String url) {
		this.url = url;
	}

	/**
	 * The server listening at the given endpoint URL.
	 */
	public static MarketplaceServer at(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new MarketplaceException("Endpoint URL is not set");
		}
		return SERVERS.computeIfAbsent(url.trim(), MarketplaceServer::new);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The requester account of the access key; an unknown key opens a new account.
	 */
	public Account account(String accessKey) {
		checkAvailable();
		if (accessKey == null || accessKey.trim().isEmpty()) {
			throw new MarketplaceException("AWS.NotAuthorized: access key is missing");
		}
		return accounts.computeIfAbsent(accessKey.trim(), k -> new Account(this, k));
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Takes the server down or brings it back; while down every call fails as unavailable.
	 */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	void checkAvailable() {
		if (!available) {
			throw new MarketplaceException("ServiceUnavailable: " + url, true);
		}
	}

	// ------------------------------------------------------------------ the worker's side

	/**
	 * The servers whose endpoint URL has the given path, on whatever host and port they are reached.
	 */
	static List<MarketplaceServer> atPath(String path) {
		List<MarketplaceServer> result = new ArrayList<>();
		for (MarketplaceServer server : SERVERS.values()) {
			if (path.equals(java.net.URI.create(server.url).getPath())) {
				result.add(server);
			}
		}
		return result;
	}

	/**
	 * The account that holds the assignment, or null.
	 */
	Account accountOfAssignment(String assignmentId) {
		for (Account account : accounts.values()) {
			if (account.getAssignment(assignmentId) != null) {
				return account;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ records

	public enum HitStatus {
		ASSIGNABLE, UNASSIGNABLE, REVIEWABLE, REVIEWING, DISPOSED
	}

	public static final class HitType {
		private final String hitTypeId;
		private final String title;
		private final String description;
		private final String keywords;
		private final BigDecimal reward;
		private final long assignmentDurationInSeconds;
		private final long autoApprovalDelayInSeconds;
		private final List<String> qualificationRequirements;
		private String notificationDestination;
		private String notificationTransport;
		private List<String> notificationEventTypes = Collections.emptyList();

		HitType(String hitTypeId, String title, String description, String keywords, BigDecimal reward,
				long assignmentDurationInSeconds, long autoApprovalDelayInSeconds, List<String> qualificationRequirements) {
			this.hitTypeId = hitTypeId;
			this.title = title;
			this.description = description;
			this.keywords = keywords;
			this.reward = reward;
			this.assignmentDurationInSeconds = assignmentDurationInSeconds;
			this.autoApprovalDelayInSeconds = autoApprovalDelayInSeconds;
			this.qualificationRequirements = qualificationRequirements;
		}

		public String getHitTypeId() { return hitTypeId; }
		public String getTitle() { return title; }
		public String getDescription() { return description; }
		public String getKeywords() { return keywords; }
		public BigDecimal getReward() { return reward; }
		public long getAssignmentDurationInSeconds() { return assignmentDurationInSeconds; }
		public long getAutoApprovalDelayInSeconds() { return autoApprovalDelayInSeconds; }
		public List<String> getQualificationRequirements() { return qualificationRequirements; }
		public String getNotificationDestination() { return notificationDestination; }
		public String getNotificationTransport() { return notificationTransport; }
		public List<String> getNotificationEventTypes() { return notificationEventTypes; }
	}

	public static final class Hit {
		private final String hitId;
		private final String hitTypeId;
		private final String question;
		private final String requesterAnnotation;
		private final Date creationTime;
		private int maxAssignments;
		private Date expiration;
		private HitStatus status = HitStatus.ASSIGNABLE;
		private final Set<String> usedTokens = new LinkedHashSet<>();

		Hit(String hitId, String hitTypeId, String question, String requesterAnnotation, int maxAssignments, Date expiration) {
			this.hitId = hitId;
			this.hitTypeId = hitTypeId;
			this.question = question;
			this.requesterAnnotation = requesterAnnotation;
			this.maxAssignments = maxAssignments;
			this.expiration = expiration;
			this.creationTime = new Date();
		}

		public String getHitId() { return hitId; }
		public String getHitTypeId() { return hitTypeId; }
		public String getQuestion() { return question; }
		public String getRequesterAnnotation() { return requesterAnnotation; }
		public Date getCreationTime() { return creationTime; }
		public synchronized int getMaxAssignments() { return maxAssignments; }
		public synchronized Date getExpiration() { return expiration; }
		public synchronized HitStatus getStatus() { return status; }
	}

	public static final class Assignment {
		private final String assignmentId;
		private final String hitId;
		private final String workerId;
		private final Date acceptTime;
		private Date submitTime;
		private Date approvalTime;
		private Date rejectionTime;
		private AssignmentStatus status;
		private String feedback;
		private Map<String, String> answers = Collections.emptyMap();

		Assignment(String assignmentId, String hitId, String workerId) {
			this.assignmentId = assignmentId;
			this.hitId = hitId;
			this.workerId = workerId;
			this.acceptTime = new Date();
		}

		public String getAssignmentId() { return assignmentId; }
		public String getHitId() { return hitId; }
		public String getWorkerId() { return workerId; }
		public Date getAcceptTime() { return acceptTime; }
		public synchronized Date getSubmitTime() { return submitTime; }
		public synchronized Date getApprovalTime() { return approvalTime; }
		public synchronized Date getRejectionTime() { return rejectionTime; }
		/** Null while the worker still works on it. */
		public synchronized AssignmentStatus getStatus() { return status; }
		public synchronized String getFeedback() { return feedback; }
		public synchronized Map<String, String> getAnswers() { return answers; }
	}

	public static final class QualificationType {
		private final String qualificationTypeId;
		private final String name;
		private String description;
		private boolean active;
		private final Date creationTime = new Date();

		QualificationType(String qualificationTypeId, String name, String description, boolean active) {
			this.qualificationTypeId = qualificationTypeId;
			this.name = name;
			this.description = description;
			this.active = active;
		}

		public String getQualificationTypeId() { return qualificationTypeId; }
		public String getName() { return name; }
		public synchronized String getDescription() { return description; }
		public synchronized boolean isActive() { return active; }
		public Date getCreationTime() { return creationTime; }
	}

	public static final class Qualification {
		private final String qualificationTypeId;
		private final String workerId;
		private int value;
		private final Date grantTime = new Date();
		private boolean granted = true;

		Qualification(String qualificationTypeId, String workerId, int value) {
			this.qualificationTypeId = qualificationTypeId;
			this.workerId = workerId;
			this.value = value;
		}

		public String getQualificationTypeId() { return qualificationTypeId; }
		public String getWorkerId() { return workerId; }
		public synchronized int getValue() { return value; }
		public Date getGrantTime() { return grantTime; }
		public synchronized boolean isGranted() { return granted; }
	}

	public static final class Worker {
		private final String workerId;
		private String firstName;
		private String lastName;
		private boolean blocked;
		private String blockReason;
		private boolean active = true;
		private final List<String> messages = new ArrayList<>();
		private BigDecimal bonuses = BigDecimal.ZERO;

		Worker(String workerId) {
			this.workerId = workerId;
		}

		public String getWorkerId() { return workerId; }
		public synchronized String getFirstName() { return firstName; }
		public synchronized String getLastName() { return lastName; }
		public synchronized boolean isBlocked() { return blocked; }
		public synchronized String getBlockReason() { return blockReason; }
		public synchronized boolean isActive() { return active; }
		public synchronized List<String> getMessages() { return new ArrayList<>(messages); }
		public synchronized BigDecimal getBonuses() { return bonuses; }
	}

	// ------------------------------------------------------------------ account

	/**
	 * One requester account: everything the requester made and the workers who worked on it.
	 */
	public static final class Account {

		/** Share of each reward and bonus the marketplace keeps, in percent. */
		private static final BigDecimal FEE_PERCENT = new BigDecimal("20");

		private final MarketplaceServer server;
		private final String accessKey;
		private BigDecimal balance = new BigDecimal("10000.00");
		private final Map<String, HitType> hitTypes = new LinkedHashMap<>();
		private final Map<String, Hit> hits = new LinkedHashMap<>();
		private final Map<String, Assignment> assignments = new LinkedHashMap<>();
		private final Map<String, Worker> workers = new LinkedHashMap<>();
		private final Map<String, QualificationType> qualificationTypes = new LinkedHashMap<>();
		private final Map<String, Map<String, Qualification>> qualifications = new HashMap<>();
		private final Set<String> categories = new LinkedHashSet<>();
		private final Set<String> bonusTokens = new LinkedHashSet<>();

		Account(MarketplaceServer server, String accessKey) {
			this.server = server;
			this.accessKey = accessKey;
		}

		private void check() {
			server.checkAvailable();
		}

		public synchronized BigDecimal getAccountBalance() {
			check();
			return balance;
		}

		public synchronized void setAccountBalance(BigDecimal balance) {
			this.balance = balance;
		}

		public synchronized void registerCategory(String category) {
			check();
			categories.add(category);
		}

		public synchronized Set<String> getCategories() {
			return new LinkedHashSet<>(categories);
		}

		// ---------------------------------------------------------- HIT types and HITs

		/**
		 * Same settings give the same HIT type id in one account, as on the marketplace.
		 */
		public synchronized String registerHitType(String title, String description, String keywords, BigDecimal reward,
				long assignmentDurationInSeconds, long autoApprovalDelayInSeconds, List<String> qualificationRequirements) {
			check();
			if (title == null || title.trim().isEmpty()) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: Title is required");
			}
			if (reward == null || reward.signum() < 0) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: Reward must not be negative");
			}
			List<String> requirements = qualificationRequirements == null ? Collections.<String>emptyList()
					: new ArrayList<>(qualificationRequirements);
			String key = accessKey + '\u0000' + title + '\u0000' + description + '\u0000' + keywords + '\u0000' + reward.stripTrailingZeros().toPlainString()
					+ '\u0000' + assignmentDurationInSeconds + '\u0000' + autoApprovalDelayInSeconds + '\u0000' + requirements;
			String hitTypeId = "HT" + UUID.nameUUIDFromBytes(key.getBytes(java.nio.charset.StandardCharsets.UTF_8))
					.toString().replace("-", "").substring(0, 28).toUpperCase();
			if (!hitTypes.containsKey(hitTypeId)) {
				hitTypes.put(hitTypeId, new HitType(hitTypeId, title, description, keywords, reward,
						assignmentDurationInSeconds, autoApprovalDelayInSeconds, Collections.unmodifiableList(requirements)));
			}
			return hitTypeId;
		}

		public synchronized HitType getHitType(String hitTypeId) {
			check();
			return hitTypes.get(hitTypeId);
		}

		public synchronized void setHitTypeNotification(String hitTypeId, String destination, String transport,
				List<String> eventTypes) {
			check();
			HitType type = requireHitType(hitTypeId);
			type.notificationDestination = destination;
			type.notificationTransport = transport;
			type.notificationEventTypes = eventTypes == null ? Collections.<String>emptyList() : new ArrayList<>(eventTypes);
		}

		/**
		 * A unique request token already used for a HIT gives that HIT back instead of a new one.
		 */
		public synchronized Hit createHit(String hitTypeId, String question, int maxAssignments, long lifetimeInSeconds,
				String requesterAnnotation, String uniqueRequestToken) {
			check();
			requireHitType(hitTypeId);
			if (maxAssignments < 1) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: MaxAssignments must be at least 1");
			}
			if (lifetimeInSeconds < 30) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: LifetimeInSeconds must be at least 30");
			}
			if (uniqueRequestToken != null) {
				for (Hit hit : hits.values()) {
					if (hit.usedTokens.contains(uniqueRequestToken)) {
						return hit;
					}
				}
			}
			String hitId = newId("H");
			Hit hit = new Hit(hitId, hitTypeId, question, requesterAnnotation, maxAssignments,
					new Date(System.currentTimeMillis() + lifetimeInSeconds * 1000L));
			if (uniqueRequestToken != null) {
				hit.usedTokens.add(uniqueRequestToken);
			}
			hits.put(hitId, hit);
			return hit;
		}

		/**
		 * The HIT with its status brought up to date, or null when there is none.
		 */
		public synchronized Hit getHit(String hitId) {
			check();
			Hit hit = hits.get(hitId);
			if (hit != null) {
				refresh(hit);
			}
			return hit;
		}

		public synchronized List<Hit> searchHits(int maxResults) {
			check();
			List<Hit> result = new ArrayList<>();
			for (Hit hit : hits.values()) {
				if (result.size() >= maxResults) {
					break;
				}
				refresh(hit);
				if (hit.status != HitStatus.DISPOSED) {
					result.add(hit);
				}
			}
			return result;
		}

		/**
		 * One page (numbered from 1) of the reviewable HITs of a HIT type.
		 */
		public synchronized List<String> getReviewableHitIds(String hitTypeId, int pageNumber, int pageSize) {
			check();
			List<String> reviewable = new ArrayList<>();
			for (Hit hit : hits.values()) {
				refresh(hit);
				if (hit.hitTypeId.equals(hitTypeId) && hit.status == HitStatus.REVIEWABLE) {
					reviewable.add(hit.hitId);
				}
			}
			int from = Math.max(0, (pageNumber - 1) * pageSize);
			if (from >= reviewable.size()) {
				return new ArrayList<>();
			}
			return new ArrayList<>(reviewable.subList(from, Math.min(reviewable.size(), from + pageSize)));
		}

		/**
		 * Moves a reviewable HIT to reviewing, or with revert a reviewing HIT back to reviewable.
		 */
		public synchronized void setHitReviewing(String hitId, boolean revert) {
			check();
			Hit hit = requireHit(hitId);
			refresh(hit);
			if (revert) {
				if (hit.status != HitStatus.REVIEWING) {
					throw new MarketplaceException("AWS.MechanicalTurk.InvalidHITState: HIT " + hitId + " is not Reviewing");
				}
				hit.status = HitStatus.REVIEWABLE;
			} else {
				if (hit.status != HitStatus.REVIEWABLE && hit.status != HitStatus.REVIEWING) {
					throw new MarketplaceException("AWS.MechanicalTurk.InvalidHITState: HIT " + hitId + " is not Reviewable");
				}
				hit.status = HitStatus.REVIEWING;
			}
		}

		/**
		 * Removes a HIT from the marketplace; submitted work is approved and paid.
		 */
		public synchronized void disableHit(String hitId) {
			check();
			Hit hit = requireHit(hitId);
			for (Assignment assignment : assignmentsOf(hitId)) {
				if (assignment.status == AssignmentStatus.SUBMITTED) {
					approve(assignment, null);
				}
			}
			hit.status = HitStatus.DISPOSED;
			hit.expiration = new Date();
		}

		/**
		 * Disposes a HIT whose work is all reviewed: it must be reviewable or reviewing and hold no submitted assignment.
		 */
		public synchronized void disposeHit(String hitId) {
			check();
			Hit hit = requireHit(hitId);
			refresh(hit);
			if (hit.status != HitStatus.REVIEWABLE && hit.status != HitStatus.REVIEWING) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidHITState: HIT " + hitId + " is " + hit.status);
			}
			for (Assignment assignment : assignmentsOf(hitId)) {
				if (assignment.status == AssignmentStatus.SUBMITTED) {
					throw new MarketplaceException("AWS.MechanicalTurk.InvalidHITState: HIT " + hitId + " has submitted assignments");
				}
			}
			hit.status = HitStatus.DISPOSED;
		}

		public synchronized void forceExpireHit(String hitId) {
			check();
			Hit hit = requireHit(hitId);
			if (hit.status == HitStatus.DISPOSED) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidHITState: HIT " + hitId + " is disposed");
			}
			hit.expiration = new Date();
			refresh(hit);
		}

		/**
		 * Adds assignments and time to a HIT; a unique request token already used on this HIT makes the call a no-op.
		 */
		public synchronized void extendHit(String hitId, int maxAssignmentsIncrement, long expirationIncrementInSeconds,
				String uniqueRequestToken) {
			check();
			Hit hit = requireHit(hitId);
			if (hit.status == HitStatus.DISPOSED) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidHITState: HIT " + hitId + " is disposed");
			}
			if (maxAssignmentsIncrement < 0 || expirationIncrementInSeconds < 0
					|| (maxAssignmentsIncrement == 0 && expirationIncrementInSeconds == 0)) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: nothing to extend");
			}
			if (uniqueRequestToken != null && !hit.usedTokens.add(uniqueRequestToken)) {
				return;
			}
			hit.maxAssignments += maxAssignmentsIncrement;
			long base = Math.max(System.currentTimeMillis(), hit.expiration.getTime());
			hit.expiration = new Date(base + expirationIncrementInSeconds * 1000L);
			if (hit.status == HitStatus.REVIEWABLE || hit.status == HitStatus.REVIEWING) {
				hit.status = HitStatus.ASSIGNABLE;
			}
			refresh(hit);
		}

		// ---------------------------------------------------------- assignments

		/**
		 * Assignments of a HIT that have been submitted, filtered by status; no status means all of them.
		 */
		public synchronized List<Assignment> listAssignments(String hitId, Collection<AssignmentStatus> statuses) {
			check();
			requireHit(hitId);
			List<Assignment> result = new ArrayList<>();
			for (Assignment assignment : assignmentsOf(hitId)) {
				if (assignment.status != null && (statuses == null || statuses.isEmpty() || statuses.contains(assignment.status))) {
					result.add(assignment);
				}
			}
			return result;
		}

		public synchronized Assignment getAssignment(String assignmentId) {
			check();
			return assignments.get(assignmentId);
		}

		public synchronized void approveAssignment(String assignmentId, String feedback) {
			check();
			Assignment assignment = requireAssignment(assignmentId);
			if (assignment.status != AssignmentStatus.SUBMITTED) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidAssignmentState: assignment " + assignmentId
						+ " is " + assignment.status);
			}
			approve(assignment, feedback);
		}

		public synchronized void rejectAssignment(String assignmentId, String feedback) {
			check();
			Assignment assignment = requireAssignment(assignmentId);
			if (assignment.status != AssignmentStatus.SUBMITTED) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidAssignmentState: assignment " + assignmentId
						+ " is " + assignment.status);
			}
			assignment.status = AssignmentStatus.REJECTED;
			assignment.rejectionTime = new Date();
			assignment.feedback = feedback;
		}

		public synchronized void approveRejectedAssignment(String assignmentId, String feedback) {
			check();
			Assignment assignment = requireAssignment(assignmentId);
			if (assignment.status != AssignmentStatus.REJECTED) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidAssignmentState: assignment " + assignmentId
						+ " is not Rejected");
			}
			approve(assignment, feedback);
		}

		/**
		 * A worker takes one of the open assignments of a HIT.
		 */
		public synchronized Assignment acceptHit(String hitId, String workerId) {
			check();
			Hit hit = requireHit(hitId);
			refresh(hit);
			Worker worker = worker(workerId);
			if (worker.blocked) {
				throw new MarketplaceException("AWS.MechanicalTurk.WorkerBlocked: " + workerId);
			}
			if (hit.status != HitStatus.ASSIGNABLE) {
				throw new MarketplaceException("AWS.MechanicalTurk.HITNotAssignable: " + hitId);
			}
			for (Assignment assignment : assignmentsOf(hitId)) {
				if (assignment.workerId.equals(workerId)) {
					throw new MarketplaceException("AWS.MechanicalTurk.AlreadyAccepted: " + workerId);
				}
			}
			Assignment assignment = new Assignment(newId("A"), hitId, workerId);
			assignments.put(assignment.assignmentId, assignment);
			refresh(hit);
			return assignment;
		}

		public synchronized void submitAssignment(String assignmentId, Map<String, String> answers) {
			check();
			Assignment assignment = requireAssignment(assignmentId);
			if (assignment.status != null) {
				throw new MarketplaceException("AWS.MechanicalTurk.InvalidAssignmentState: assignment " + assignmentId
						+ " was already submitted");
			}
			assignment.answers = answers == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<>(answers);
			assignment.submitTime = new Date();
			assignment.status = AssignmentStatus.SUBMITTED;
			refresh(requireHit(assignment.hitId));
		}

		// ---------------------------------------------------------- workers

		public synchronized Worker registerWorker(String workerId, String firstName, String lastName) {
			Worker worker = worker(workerId);
			worker.firstName = firstName;
			worker.lastName = lastName;
			return worker;
		}

		public synchronized void setWorkerActive(String workerId, boolean active) {
			worker(workerId).active = active;
		}

		public synchronized Worker getWorker(String workerId) {
			check();
			return workers.get(workerId);
		}

		public synchronized void blockWorker(String workerId, String reason) {
			check();
			if (reason == null || reason.trim().isEmpty()) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: a reason is required to block a worker");
			}
			Worker worker = worker(workerId);
			worker.blocked = true;
			worker.blockReason = reason;
		}

		/**
		 * Pays a bonus for an assignment of the worker; a repeated token is not paid twice.
		 */
		public synchronized void grantBonus(String workerId, BigDecimal amount, String assignmentId, String reason,
				String uniqueRequestToken) {
			check();
			Assignment assignment = requireAssignment(assignmentId);
			if (!assignment.workerId.equals(workerId)) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: assignment " + assignmentId
						+ " was not done by worker " + workerId);
			}
			if (amount == null || amount.signum() <= 0) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: bonus amount must be positive");
			}
			if (reason == null || reason.trim().isEmpty()) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: a reason is required for a bonus");
			}
			if (uniqueRequestToken != null && !bonusTokens.add(uniqueRequestToken)) {
				return;
			}
			charge(amount);
			Worker worker = worker(workerId);
			worker.bonuses = worker.bonuses.add(amount);
		}

		/**
		 * Sends a message to a worker. Returns null when sent, else the reason it was not.
		 */
		public synchronized String notifyWorker(String workerId, String subject, String message) {
			check();
			if (subject == null || subject.isEmpty() || subject.length() > 200) {
				return "Subject must have 1 to 200 characters";
			}
			if (message == null || message.isEmpty() || message.length() > 4096) {
				return "Message must have 1 to 4096 characters";
			}
			Worker worker = workers.get(workerId);
			if (worker == null || !worker.active) {
				return "Worker " + workerId + " is not active";
			}
			worker.messages.add(subject + "\n" + message);
			return null;
		}

		public synchronized Map<String, String> getWorkerProfile(String workerId) {
			check();
			Worker worker = workers.get(workerId);
			if (worker == null) {
				return null;
			}
			Map<String, String> profile = new LinkedHashMap<>();
			profile.put("WorkerId", worker.workerId);
			profile.put("FirstName", worker.firstName);
			profile.put("LastName", worker.lastName);
			return profile;
		}

		// ---------------------------------------------------------- qualifications

		public synchronized String createQualificationType(String name, String description, boolean active) {
			check();
			if (name == null || name.trim().isEmpty()) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: a qualification type needs a name");
			}
			for (QualificationType type : qualificationTypes.values()) {
				if (type.name.equals(name)) {
					throw new MarketplaceException("AWS.MechanicalTurk.QualificationTypeAlreadyExists: " + name);
				}
			}
			String id = newId("Q");
			qualificationTypes.put(id, new QualificationType(id, name, description, active));
			return id;
		}

		public synchronized void updateQualificationType(String qualificationTypeId, String description, boolean active) {
			check();
			QualificationType type = requireQualificationType(qualificationTypeId);
			type.description = description;
			type.active = active;
		}

		public synchronized List<QualificationType> getQualificationTypes() {
			check();
			return new ArrayList<>(qualificationTypes.values());
		}

		public synchronized void assignQualification(String qualificationTypeId, String workerId, int value) {
			check();
			requireQualificationType(qualificationTypeId);
			Map<String, Qualification> byWorker = qualifications.computeIfAbsent(qualificationTypeId, k -> new LinkedHashMap<>());
			Qualification existing = byWorker.get(workerId);
			if (existing != null && existing.granted) {
				throw new MarketplaceException("AWS.MechanicalTurk.QualificationAlreadyExists: worker " + workerId
						+ " already has " + qualificationTypeId);
			}
			worker(workerId);
			byWorker.put(workerId, new Qualification(qualificationTypeId, workerId, value));
		}

		public synchronized void updateQualificationScore(String qualificationTypeId, String workerId, int value) {
			check();
			Qualification qualification = requireQualification(qualificationTypeId, workerId);
			qualification.value = value;
		}

		public synchronized void revokeQualification(String qualificationTypeId, String workerId, String reason) {
			check();
			Qualification qualification = requireQualification(qualificationTypeId, workerId);
			qualification.granted = false;
		}

		/**
		 * The granted qualification of the worker, or null.
		 */
		public synchronized Qualification getQualification(String qualificationTypeId, String workerId) {
			check();
			Map<String, Qualification> byWorker = qualifications.get(qualificationTypeId);
			Qualification qualification = byWorker == null ? null : byWorker.get(workerId);
			return qualification != null && qualification.granted ? qualification : null;
		}

		public synchronized List<Qualification> getQualificationsForType(String qualificationTypeId) {
			check();
			requireQualificationType(qualificationTypeId);
			List<Qualification> result = new ArrayList<>();
			Map<String, Qualification> byWorker = qualifications.get(qualificationTypeId);
			if (byWorker != null) {
				for (Qualification qualification : byWorker.values()) {
					if (qualification.granted) {
						result.add(qualification);
					}
				}
			}
			return result;
		}

		// ---------------------------------------------------------- internals

		private void approve(Assignment assignment, String feedback) {
			Hit hit = requireHit(assignment.hitId);
			HitType type = hitTypes.get(hit.hitTypeId);
			if (type != null) {
				charge(type.reward);
			}
			assignment.status = AssignmentStatus.APPROVED;
			assignment.approvalTime = new Date();
			assignment.feedback = feedback;
		}

		private void charge(BigDecimal amount) {
			BigDecimal fee = amount.multiply(FEE_PERCENT).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
			BigDecimal total = amount.add(fee);
			if (balance.compareTo(total) < 0) {
				throw new MarketplaceException("AWS.MechanicalTurk.InsufficientFunds: balance " + balance.toPlainString()
						+ " is less than " + total.toPlainString());
			}
			balance = balance.subtract(total);
		}

		/**
		 * Status from expiration and work done: a HIT whose assignments are all taken, or that expired, is unassignable
		 * while work is pending and reviewable once every taken assignment is submitted.
		 */
		private void refresh(Hit hit) {
			if (hit.status == HitStatus.DISPOSED || hit.status == HitStatus.REVIEWING) {
				return;
			}
			List<Assignment> taken = assignmentsOf(hit.hitId);
			boolean pending = false;
			for (Assignment assignment : taken) {
				if (assignment.status == null) {
					pending = true;
				}
			}
			boolean expired = hit.expiration.getTime() <= System.currentTimeMillis();
			boolean full = taken.size() >= hit.maxAssignments;
			if (!expired && !full) {
				hit.status = HitStatus.ASSIGNABLE;
			} else if (pending) {
				hit.status = HitStatus.UNASSIGNABLE;
			} else {
				hit.status = HitStatus.REVIEWABLE;
			}
		}

		private List<Assignment> assignmentsOf(String hitId) {
			List<Assignment> result = new ArrayList<>();
			for (Assignment assignment : assignments.values()) {
				if (assignment.hitId.equals(hitId)) {
					result.add(assignment);
				}
			}
			return result;
		}

		private Worker worker(String workerId) {
			if (workerId == null || workerId.trim().isEmpty()) {
				throw new MarketplaceException("AWS.ParameterOutOfRange: worker id is required");
			}
			return workers.computeIfAbsent(workerId, Worker::new);
		}

		private HitType requireHitType(String hitTypeId) {
			HitType type = hitTypes.get(hitTypeId);
			if (type == null) {
				throw new MarketplaceException("AWS.MechanicalTurk.HITTypeDoesNotExist: " + hitTypeId);
			}
			return type;
		}

		private Hit requireHit(String hitId) {
			Hit hit = hits.get(hitId);
			if (hit == null) {
				throw new MarketplaceException("AWS.MechanicalTurk.HITDoesNotExist: " + hitId);
			}
			return hit;
		}

		private Assignment requireAssignment(String assignmentId) {
			Assignment assignment = assignments.get(assignmentId);
			if (assignment == null) {
				throw new MarketplaceException("AWS.MechanicalTurk.AssignmentDoesNotExist: " + assignmentId);
			}
			return assignment;
		}

		private QualificationType requireQualificationType(String qualificationTypeId) {
			QualificationType type = qualificationTypes.get(qualificationTypeId);
			if (type == null) {
				throw new MarketplaceException("AWS.MechanicalTurk.QualificationTypeDoesNotExist: " + qualificationTypeId);
			}
			return type;
		}

		private Qualification requireQualification(String qualificationTypeId, String workerId) {
			Qualification qualification = getQualification(qualificationTypeId, workerId);
			if (qualification == null) {
				throw new MarketplaceException("AWS.MechanicalTurk.QualificationDoesNotExist: worker " + workerId
						+ " has no " + qualificationTypeId);
			}
			return qualification;
		}

		private static String newId(String prefix) {
			return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 29).toUpperCase();
		}
	}
}
