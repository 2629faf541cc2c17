/*
 * Holds one worker's assignment of a hit as a JPA entity that owns its answers, which are saved
 * and removed with it. The helper methods walk the answer list to pick out answers to check,
 * answers with values known in advance, approved answers, answers by form input name or code, and
 * distinct data item ids. Approval state lives in status and retracted. canApprove and canReject
 * allow a change only while the assignment is not retracted and not yet past review. approveAnswer
 * moves the assignment and each answer to check to APPROVED. The setter of retractionStatus keeps
 * retracted in step with it.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.AssignmentStreamingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitAssignmentRetractionStatus;
import com.zallero.requester.model.enums.SqcCheckingStatus;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A worker's assignment of a hit with the answers the worker gave.
 */
@Entity
public class AwsHitAssignment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Database-generated identity; it stays null until the entity is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Derived from retractionStatus by setRetractionStatus, which is the only writer of this flag
	 * in the class; canApprove reads it.
	 */
	private boolean retracted;

	private boolean mturkSubmitEmpty;

	/**
	 * Inverse side of the link: the foreign key is written from each answer's awsHitAssignment
	 * field, so an answer added here also needs setAwsHitAssignment or it is saved without its
	 * assignment. CascadeType.ALL carries persist, merge and remove on to the answers.
	 */
	@OneToMany(mappedBy = "awsHitAssignment", cascade = CascadeType.ALL)
	private List<AwsHitAssignmentAnswer> awsHitAssignmentAnswers = new ArrayList<>();

	@Lob
	private String appliedRules;

	private String workerNativeId;

	@Enumerated(EnumType.STRING)
	private AssignmentStreamingStatus streamingStatus;

	private String assignmentId;

	/**
	 * Free key-value pairs stored in a separate collection table; getAttributes hands out this
	 * live map.
	 */
	@ElementCollection
	private Map<String, String> attributes = new HashMap<>();

	@Temporal(TemporalType.TIMESTAMP)
	private Date submitTime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date acceptTime;

	@Enumerated(EnumType.STRING)
	private AwsHitAssignmentProcessingStatus status;

	@Enumerated(EnumType.STRING)
	private SqcCheckingStatus sqcCheckStatus;

	/**
	 * Owning side of the link to the hit, fetched only when accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit awsHit;

	private boolean completed;

	private boolean needSync;

	@Enumerated(EnumType.STRING)
	private AwsHitAssignmentRetractionStatus retractionStatus;

	private String licenseUUID;

	private boolean sendFeedback;

	@Temporal(TemporalType.TIMESTAMP)
	private Date rejectionTime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date approvalTime;

	private double sqcCheckStatusResult;

	private boolean manuallyApproved;

	/**
	 * Collects the answers flagged toCheckAnswer, in list order, into a new list; adding to or
	 * removing from the result leaves the assignment's own list as it is.
	 */
	public List<AwsHitAssignmentAnswer> getAnswersToCheck() {
		List<AwsHitAssignmentAnswer> result = new ArrayList<>();
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			if (answer.isToCheckAnswer()) {
				result.add(answer);
			}
		}
		return result;
	}

	/**
	 * Same filter as getAnswersToCheck but on inAdvanceKnownValue, which initFormInputNameFields
	 * sets from the answer's gold flag.
	 */
	public List<AwsHitAssignmentAnswer> getInAndvanceKnownValueAnswers() {
		List<AwsHitAssignmentAnswer> result = new ArrayList<>();
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			if (answer.isInAdvanceKnownValue()) {
				result.add(answer);
			}
		}
		return result;
	}

	/**
	 * Answers whose own status is APPROVED; approveAnswer sets that only on answers to check, so
	 * other answers show here only when approved by other code.
	 */
	public List<AwsHitAssignmentAnswer> getApprovedAnswers() {
		List<AwsHitAssignmentAnswer> result = new ArrayList<>();
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			if (answer.getStatus() == AwsHitAssignmentProcessingStatus.APPROVED) {
				result.add(answer);
			}
		}
		return result;
	}

	/**
	 * Answers by form input name.
	 */
	public Map<String, AwsHitAssignmentAnswer> getAllAnswers() {
		// When two answers share a form input name, the later one replaces the earlier, while the
		// key keeps its first position in the LinkedHashMap.
		Map<String, AwsHitAssignmentAnswer> result = new LinkedHashMap<>();
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			result.put(answer.getFormInputName(), answer);
		}
		return result;
	}

	public AwsHitAssignmentAnswer getAnswerWithCode(String answerCode) {
		// The first answer with an equal code wins; a null code never matches and gives null, as
		// does no match.
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			if (answerCode != null && answerCode.equals(answer.getAnswerCode())) {
				return answer;
			}
		}
		return null;
	}

	/**
	 * Returns the value of the first answer with this name; the result is null for a null name,
	 * for no match, or when that answer's value is null.
	 */
	public String getAnswerValueByName(String formInputName) {
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			if (formInputName != null && formInputName.equals(answer.getFormInputName())) {
				return answer.getFormInputValue();
			}
		}
		return null;
	}

	public List<Long> getDataItemIds() {
		// The LinkedHashSet drops repeats and keeps first-seen order, and answers without an id
		// are skipped: ids 5, 3, 5 and null give [5, 3].
		Set<Long> result = new LinkedHashSet<>();
		for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
			if (answer.getDataItemId() != null) {
				result.add(answer.getDataItemId());
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * The checked answers as "name=value" with their check result.
	 */
	public List<String> getValuesToCheckWithResult() {
		List<String> result = new ArrayList<>();
		for (AwsHitAssignmentAnswer answer : getAnswersToCheck()) {
			// A null correct counts as incorrect because isCorrect accepts only Boolean.TRUE: name
			// q1, value blue and correct null give "q1=blue (incorrect)".
			result.add(answer.getFormInputName() + "=" + answer.getFormInputValue() + (answer.isCorrect() ? " (correct)" : " (incorrect)"));
		}
		return result;
	}

	/**
	 * Sets the retraction status; a retracted assignment is marked retracted.
	 */
	public void setRetractionStatus(AwsHitAssignmentRetractionStatus retractionStatus) {
		this.retractionStatus = retractionStatus;
		// Only RETRACTED sets the flag; any other status, null included, clears it, and canApprove
		// can then pass again.
		this.retracted = retractionStatus == AwsHitAssignmentRetractionStatus.RETRACTED;
	}

	/**
	 * Allowed only while not retracted and while status is null, SUBMITTED or REVIEWING; APPROVED
	 * or any other status blocks it.
	 */
	public boolean canApprove() {
		return !isRetracted() && (status == null || status == AwsHitAssignmentProcessingStatus.SUBMITTED
				|| status == AwsHitAssignmentProcessingStatus.REVIEWING);
	}

	/**
	 * Uses the same rule as canApprove, so the two always agree.
	 */
	public boolean canReject() {
		return canApprove();
	}

	/**
	 * Sets the assignment to APPROVED with the current time as approvalTime and marks each answer
	 * to check APPROVED; it does not call canApprove, so that check is left to the caller.
	 */
	public void approveAnswer() {
		this.status = AwsHitAssignmentProcessingStatus.APPROVED;
		this.approvalTime = new Date();
		for (AwsHitAssignmentAnswer answer : getAnswersToCheck()) {
			answer.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
		}
	}

	/**
	 * Builds one line from the id, assignment id, worker, status and the checked values with their
	 * results, walking the answers through getValuesToCheckWithResult.
	 */
	public String toTraceString() {
		return "AwsHitAssignment[id=" + id + ", assignmentId=" + assignmentId + ", worker=" + workerNativeId + ", status="
				+ status + ", values=" + getValuesToCheckWithResult() + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isRetracted() {
		return retracted;
	}

	public boolean isMturkSubmitEmpty() {
		return mturkSubmitEmpty;
	}

	public void setMturkSubmitEmpty(boolean mturkSubmitEmpty) {
		this.mturkSubmitEmpty = mturkSubmitEmpty;
	}

	public List<AwsHitAssignmentAnswer> getAwsHitAssignmentAnswers() {
		return awsHitAssignmentAnswers;
	}

	/**
	 * Replaces the list itself; answers in the new list need their awsHitAssignment set for the
	 * link to be saved.
	 */
	public void setAwsHitAssignmentAnswers(List<AwsHitAssignmentAnswer> awsHitAssignmentAnswers) {
		this.awsHitAssignmentAnswers = awsHitAssignmentAnswers;
	}

	public String getAppliedRules() {
		return appliedRules;
	}

	public void setAppliedRules(String appliedRules) {
		this.appliedRules = appliedRules;
	}

	public String getWorkerNativeId() {
		return workerNativeId;
	}

	public void setWorkerNativeId(String workerNativeId) {
		this.workerNativeId = workerNativeId;
	}

	public AssignmentStreamingStatus getStreamingStatus() {
		return streamingStatus;
	}

	public void setStreamingStatus(AssignmentStreamingStatus streamingStatus) {
		this.streamingStatus = streamingStatus;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}

	public AwsHitAssignmentProcessingStatus getStatus() {
		return status;
	}

	public void setStatus(AwsHitAssignmentProcessingStatus status) {
		this.status = status;
	}

	public SqcCheckingStatus getSqcCheckStatus() {
		return sqcCheckStatus;
	}

	public void setSqcCheckStatus(SqcCheckingStatus sqcCheckStatus) {
		this.sqcCheckStatus = sqcCheckStatus;
	}

	/**
	 * XmlTransient keeps the hit out of the assignment's XML binding.
	 */
	@XmlTransient
	public AwsHit getAwsHit() {
		return awsHit;
	}

	public void setAwsHit(AwsHit awsHit) {
		this.awsHit = awsHit;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isNeedSync() {
		return needSync;
	}

	public void setNeedSync(boolean needSync) {
		this.needSync = needSync;
	}

	public AwsHitAssignmentRetractionStatus getRetractionStatus() {
		return retractionStatus;
	}

	public String getLicenseUUID() {
		return licenseUUID;
	}

	public void setLicenseUUID(String licenseUUID) {
		this.licenseUUID = licenseUUID;
	}

	public boolean isSendFeedback() {
		return sendFeedback;
	}

	public void setSendFeedback(boolean sendFeedback) {
		this.sendFeedback = sendFeedback;
	}

	public Date getRejectionTime() {
		return rejectionTime;
	}

	public void setRejectionTime(Date rejectionTime) {
		this.rejectionTime = rejectionTime;
	}

	public Date getApprovalTime() {
		return approvalTime;
	}

	public void setApprovalTime(Date approvalTime) {
		this.approvalTime = approvalTime;
	}

	public double getSqcCheckStatusResult() {
		return sqcCheckStatusResult;
	}

	public void setSqcCheckStatusResult(double sqcCheckStatusResult) {
		this.sqcCheckStatusResult = sqcCheckStatusResult;
	}

	public boolean isManuallyApproved() {
		return manuallyApproved;
	}

	public void setManuallyApproved(boolean manuallyApproved) {
		this.manuallyApproved = manuallyApproved;
	}
}
