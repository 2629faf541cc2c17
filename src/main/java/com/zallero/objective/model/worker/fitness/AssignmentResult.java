/*
 * Groups the per-field answer results of one assignment by one worker and looks them up either by
 * field code alone or by the item-qualified code "itemId:code" that
 * FieldAnswerResult.getFullAnswerCode builds.
 */
package com.zallero.objective.model.worker.fitness;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

public class AssignmentResult {

	private String assignmentId;

	private String workerId;

	private List<FieldAnswerResult> fieldAnswers = new ArrayList<FieldAnswerResult>();

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignemtnId) {
		this.assignmentId = assignemtnId;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	public List<FieldAnswerResult> getFieldAnswers() {
		return fieldAnswers;
	}

	public void setFieldAnswers(List<FieldAnswerResult> answers) {
		this.fieldAnswers = answers;
	}

	/**
	 * Returns the first field with that code, or null; every stored field needs a non-null code,
	 * since equals is called on it. Fields from different data items can share a code, so the
	 * item-qualified lookups tell them apart.
	 */
	@CheckForNull
	public FieldAnswerResult getFieldByAnswerCode(String code) {
		for (FieldAnswerResult fieldAnswer : fieldAnswers) {
			if (fieldAnswer.getCode().equals(code)) {
				return fieldAnswer;
			}
		}
		return null;
	}

	@CheckForNull
	public FieldAnswerResult getFieldByFullAnswerCode(String fullAnswerCode) {
		for (FieldAnswerResult fieldAnswer : fieldAnswers) {
			if (fieldAnswer.getFullAnswerCode().equals(fullAnswerCode)) {
				return fieldAnswer;
			}
		}
		return null;
	}

	@CheckForNull
	public FieldAnswerResult getFieldByItemIdAndAnswerCode(long hitSubmissionItemId, String answerCode) {
		// Item 42 with code "color" gives the key "42:color", the same form
		// FieldAnswerResult.getFullAnswerCode produces.
		return getFieldByFullAnswerCode(hitSubmissionItemId + ":" + answerCode);
	}

	@Override
	public String toString() {
		return "AssignmentResult [assignmentId=" + assignmentId + ", workerId=" + workerId + ", fieldAnswers="
				+ fieldAnswers + "]";
	}

}
