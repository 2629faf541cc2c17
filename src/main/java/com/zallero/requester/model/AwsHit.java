/*
 * JPA entity, indexed for full-text search, for one hit of a run. It holds its status, flags and
 * dates, and the assignments, questions, record sources and events attached to it. The processing
 * status drives the finished and submitted flags, which have no setters and change only through
 * setProcessingStatus; restorePreviousStatus also goes through it after a pause. isDisposed and
 * isReadyToAdvance combine these flags with the status of the linked endpoint task to decide
 * whether results may go on. Helper methods scan the assignment and question sets, and the index
 * methods build the searchable text from the uuid and the run title.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.AssignmentStreamingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.hibernate.annotations.Formula;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A hit: one unit of work of a run, sent to crowds as endpoint tasks.
 */
@Entity
@Indexed
public class AwsHit implements Serializable, IndexedEntity {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private boolean disposed;

	private boolean processing;

	/**
	 * Set by setProcessingStatus to true for any non-null status outside NOT_SUBMITTED.
	 */
	private boolean submitted;

	/**
	 * Set by setProcessingStatus to true only for DONE and FORCE_ENDED.
	 */
	private boolean finished;

	private boolean splitted;

	@Enumerated(EnumType.STRING)
	private AwsHitOrigination hitOrigination;

	/**
	 * Cascade ALL: persisting or removing the hit does the same to its record sources. The link is
	 * stored on each HitRecordSource, so addAndLinkHitRecordSource sets both sides.
	 */
	@OneToMany(mappedBy = "hit", cascade = CascadeType.ALL)
	private Set<HitRecordSource> hitRecordSources = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private Run run;

	private int processesAttemptCount;

	@OneToMany(mappedBy = "awsHit", cascade = CascadeType.ALL)
	private Set<AwsHitAssignment> awsHitAssignments = new HashSet<>();

	private String externalURL;

	@Enumerated(EnumType.STRING)
	private AwsHitProcessingStatusEnum processingStatus;

	private String uuid;

	/**
	 * Computed by a subquery when the hit is loaded and never written. It counts stored rows, so
	 * assignments added to awsHitAssignments in memory are not counted until the hit is loaded
	 * again.
	 */
	@Formula("(select count(a.id) from AwsHitAssignment a where a.awsHit_id = id)")
	private Integer assigmentCount;

	@OneToMany(mappedBy = "hit", cascade = CascadeType.ALL)
	private Set<AwsHitQuestion> awsHitQuestions = new HashSet<>();

	private String assignedWorkerId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date submissionDate;

	private boolean expired;

	private boolean reworkNotification;

	private boolean rework;

	@ManyToOne(fetch = FetchType.LAZY)
	private EndpointTask endpointTask;

	private boolean sandboxInd;

	private int assignments;

	/**
	 * Holds either null or ADVANCED_NEXT_STEP, since PropagateStage has a single constant.
	 */
	@Enumerated(EnumType.STRING)
	private PropagateStage advancedNextStep;

	@Temporal(TemporalType.TIMESTAMP)
	private Date expirationDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creationTime;

	private Integer sortIndex;

	/**
	 * Status that restorePreviousStatus returns to before clearing this field; null means no
	 * status was saved.
	 */
	@Enumerated(EnumType.STRING)
	private AwsHitProcessingStatusEnum prevProcessingStatus;

	/**
	 * No cascade here, unlike the other collections, so events must be persisted on their own.
	 */
	@OneToMany(mappedBy = "hit")
	private Set<AwsHitEvent> awsHitEvents = new HashSet<>();

	private long lastProcessingTime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date completionDate;

	private Long currentStepId;

	private long manualReviewBeginTime;

	private int advancedNextStepCount;

	/**
	 * How far the hit's results went on to the next step.
	 */
	public enum PropagateStage {
		ADVANCED_NEXT_STEP
	}

	/**
	 * Statuses in which a hit does not count as submitted; every other non-null status, including
	 * DONE, counts as submitted.
	 */
	private static final Set<AwsHitProcessingStatusEnum> NOT_SUBMITTED = EnumSet.of(AwsHitProcessingStatusEnum.READY_TO_SUBMIT,
			AwsHitProcessingStatusEnum.WAITING_FOR_JOIN, AwsHitProcessingStatusEnum.PAUSED,
			AwsHitProcessingStatusEnum.FAULT_DURING_SUBMISSION);

	/**
	 * Sets the processing status and keeps the finished and submitted flags in line with it.
	 */
	public void setProcessingStatus(AwsHitProcessingStatusEnum processingStatus) {
		this.processingStatus = processingStatus;
		// Derived here because there is no setter for finished or submitted, so these lines keep
		// both flags consistent with the status.
		this.finished = processingStatus == AwsHitProcessingStatusEnum.DONE
				|| processingStatus == AwsHitProcessingStatusEnum.FORCE_ENDED;
		// Null gives false. For example, PAUSED gives finished false and submitted false, while
		// FORCE_ENDED gives both true.
		this.submitted = processingStatus != null && !NOT_SUBMITTED.contains(processingStatus);
	}

	public boolean isDisposed() {
		// True when either the hit's own flag is set or its endpoint task has status DISPOSED;
		// reading the lazy endpoint task may load it.
		return disposed || (endpointTask != null && endpointTask.getStatus() == EndpointTaskStatusEnum.DISPOSED);
	}

	/**
	 * A hit may pass its results on once it is finished or disposed; with force, as soon as it is
	 * submitted.
	 */
	public boolean isReadyToAdvance(boolean force) {
		// With status PAUSED and force true the result is still false unless the hit is disposed,
		// because PAUSED is in NOT_SUBMITTED.
		return isFinished() || isDisposed() || (force && isSubmitted());
	}

	/**
	 * Linear scan that returns the first assignment whose id equals the argument, or null when the
	 * argument is null or nothing matches. Set order is unspecified, so with duplicate ids which
	 * one is returned is not fixed.
	 */
	public AwsHitAssignment getAssignmentById(String assignmentId) {
		if (awsHitAssignments != null && assignmentId != null) {
			for (AwsHitAssignment assignment : awsHitAssignments) {
				if (assignmentId.equals(assignment.getAssignmentId())) {
					return assignment;
				}
			}
		}
		return null;
	}

	/**
	 * Stops at the first retracted assignment; false for an empty or null set.
	 */
	public boolean hasRetractedAssignments() {
		if (awsHitAssignments != null) {
			for (AwsHitAssignment assignment : awsHitAssignments) {
				if (assignment.isRetracted()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stops at the first assignment whose streaming status is READY_TO_STREAM; false for an empty
	 * or null set.
	 */
	public boolean hasReadyToStreamAssignment() {
		if (awsHitAssignments != null) {
			for (AwsHitAssignment assignment : awsHitAssignments) {
				if (assignment.getStreamingStatus() == AssignmentStreamingStatus.READY_TO_STREAM) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Marks each assignment completed in memory only; nothing is saved by this method.
	 */
	public void completeAssignments() {
		if (awsHitAssignments != null) {
			for (AwsHitAssignment assignment : awsHitAssignments) {
				assignment.setCompleted(true);
			}
		}
	}

	/**
	 * Sets the owning side before adding, so the record source is linked in the database when
	 * saved; adding it to the set alone would leave its hit unset.
	 */
	public void addAndLinkHitRecordSource(HitRecordSource recordSource) {
		recordSource.setHit(this);
		hitRecordSources.add(recordSource);
	}

	/**
	 * Item ids of rejected questions. The result is a Set, so two rejected questions with the same
	 * item id give one entry.
	 */
	public Set<Long> getRejectedQuestions() {
		Set<Long> result = new HashSet<>();
		if (awsHitQuestions != null) {
			for (AwsHitQuestion question : awsHitQuestions) {
				if (question.isRejected()) {
					result.add(question.getItemId());
				}
			}
		}
		return result;
	}

	/**
	 * Item ids of all questions in the set's unspecified iteration order, with duplicates kept.
	 */
	public List<Long> getAllQuestions() {
		List<Long> result = new ArrayList<>();
		if (awsHitQuestions != null) {
			for (AwsHitQuestion question : awsHitQuestions) {
				result.add(question.getItemId());
			}
		}
		return result;
	}

	@Override
	public String getIndexedItemTitle() {
		return uuid;
	}

	@Override
	public String getIndexedItemDescription() {
		// Null when the hit has no run; otherwise this reads the lazy run.
		return run == null ? null : run.getTitle();
	}

	/**
	 * The text the quick search matches.
	 */
	@Field(name = "indexedContent")
	public String getIndexedContent() {
		// Joins the uuid and run title with one space, dropping nulls. Uuid "a1" with title
		// "Batch" gives "a1 Batch"; with no run only the uuid remains, and with neither the result
		// is empty.
		return Stream.of(uuid, run == null ? null : run.getTitle()).filter(Objects::nonNull).collect(Collectors.joining(" "));
	}

	/**
	 * Indexed without analysis, so the value is stored as one token; the value itself comes from
	 * the IndexedEntity default.
	 */
	@Override
	@Field(name = "typeOrderValue", analyze = Analyze.NO)
	public Integer getTypeOrderValue() {
		return IndexedEntity.super.getTypeOrderValue();
	}

	@Override
	public String getViewIdParamValue() {
		// Null until the database has assigned an id.
		return id == null ? null : id.toString();
	}

	/**
	 * Puts the hit back into the status it had before it was paused, or the given one when that is
	 * not known.
	 */
	public void restorePreviousStatus(AwsHitProcessingStatusEnum defaultStatus) {
		// Goes through setProcessingStatus so that finished and submitted follow the restored
		// status. If both the saved and default statuses are null, the status becomes null and
		// both flags false.
		setProcessingStatus(prevProcessingStatus != null ? prevProcessingStatus : defaultStatus);
		// Cleared so that a later call without a new pause falls back to the default.
		this.prevProcessingStatus = null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}

	public boolean isProcessing() {
		return processing;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public boolean isSubmitted() {
		return submitted;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSplitted() {
		return splitted;
	}

	public void setSplitted(boolean splitted) {
		this.splitted = splitted;
	}

	public AwsHitOrigination getHitOrigination() {
		return hitOrigination;
	}

	public void setHitOrigination(AwsHitOrigination hitOrigination) {
		this.hitOrigination = hitOrigination;
	}

	/**
	 * Left out of XML marshalling, so exporting a hit does not follow the link to its run.
	 */
	@XmlTransient
	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public int getProcessesAttemptCount() {
		return processesAttemptCount;
	}

	public void setProcessesAttemptCount(int processesAttemptCount) {
		this.processesAttemptCount = processesAttemptCount;
	}

	public Set<AwsHitAssignment> getAwsHitAssignments() {
		return awsHitAssignments;
	}

	public void setAwsHitAssignments(Set<AwsHitAssignment> awsHitAssignments) {
		this.awsHitAssignments = awsHitAssignments;
	}

	public String getExternalURL() {
		return externalURL;
	}

	public void setExternalURL(String externalURL) {
		this.externalURL = externalURL;
	}

	public AwsHitProcessingStatusEnum getProcessingStatus() {
		return processingStatus;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Integer getAssigmentCount() {
		return assigmentCount;
	}

	/**
	 * Changes only the in-memory value; the formula is recomputed on the next load.
	 */
	public void setAssigmentCount(Integer assigmentCount) {
		this.assigmentCount = assigmentCount;
	}

	public Set<AwsHitQuestion> getAwsHitQuestions() {
		return awsHitQuestions;
	}

	public void setAwsHitQuestions(Set<AwsHitQuestion> awsHitQuestions) {
		this.awsHitQuestions = awsHitQuestions;
	}

	public String getAssignedWorkerId() {
		return assignedWorkerId;
	}

	public void setAssignedWorkerId(String assignedWorkerId) {
		this.assignedWorkerId = assignedWorkerId;
	}

	public Date getSubmissionDate() {
		return submissionDate;
	}

	public void setSubmissionDate(Date submissionDate) {
		this.submissionDate = submissionDate;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isReworkNotification() {
		return reworkNotification;
	}

	public void setReworkNotification(boolean reworkNotification) {
		this.reworkNotification = reworkNotification;
	}

	public boolean isRework() {
		return rework;
	}

	public void setRework(boolean rework) {
		this.rework = rework;
	}

	public EndpointTask getEndpointTask() {
		return endpointTask;
	}

	public void setEndpointTask(EndpointTask endpointTask) {
		this.endpointTask = endpointTask;
	}

	public boolean isSandboxInd() {
		return sandboxInd;
	}

	/**
	 * Same value as isSandboxInd under a get-style name.
	 */
	public boolean getSandboxInd() {
		return sandboxInd;
	}

	public void setSandboxInd(boolean sandboxInd) {
		this.sandboxInd = sandboxInd;
	}

	public int getAssignments() {
		return assignments;
	}

	public void setAssignments(int assignments) {
		this.assignments = assignments;
	}

	public PropagateStage getAdvancedNextStep() {
		return advancedNextStep;
	}

	public void setAdvancedNextStep(PropagateStage advancedNextStep) {
		this.advancedNextStep = advancedNextStep;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}

	public AwsHitProcessingStatusEnum getPrevProcessingStatus() {
		return prevProcessingStatus;
	}

	public void setPrevProcessingStatus(AwsHitProcessingStatusEnum prevProcessingStatus) {
		this.prevProcessingStatus = prevProcessingStatus;
	}

	public Set<AwsHitEvent> getAwsHitEvents() {
		return awsHitEvents;
	}

	public void setAwsHitEvents(Set<AwsHitEvent> awsHitEvents) {
		this.awsHitEvents = awsHitEvents;
	}

	public long getLastProcessingTime() {
		return lastProcessingTime;
	}

	public void setLastProcessingTime(long lastProcessingTime) {
		this.lastProcessingTime = lastProcessingTime;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public Long getCurrentStepId() {
		return currentStepId;
	}

	public void setCurrentStepId(Long currentStepId) {
		this.currentStepId = currentStepId;
	}

	public long getManualReviewBeginTime() {
		return manualReviewBeginTime;
	}

	public void setManualReviewBeginTime(long manualReviewBeginTime) {
		this.manualReviewBeginTime = manualReviewBeginTime;
	}

	public int getAdvancedNextStepCount() {
		return advancedNextStepCount;
	}

	public void setAdvancedNextStepCount(int advancedNextStepCount) {
		this.advancedNextStepCount = advancedNextStepCount;
	}
}
