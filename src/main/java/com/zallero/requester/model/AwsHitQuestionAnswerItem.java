/*
 * Holds one distinct value given for a field, with whether it is approved, its confidence, and
 * optional worker ids and per-worker accuracies; it is not an entity and is saved inside the
 * question's JSON through its AwsHitQuestionItem.
 */
package com.zallero.requester.model;

import java.util.Map;
import java.util.Set;

/**
 * One value given for a field of a data item.
 */
public class AwsHitQuestionAnswerItem {

	/**
	 * Nullable; the shown code counts only Boolean.TRUE as approved, so null acts like false.
	 */
	private Boolean status;

	private String formInputValue;

	private int confidence;

	/**
	 * No initial value, so this and workerAccuracies stay null until set.
	 */
	private Set<String> workerNativeIds;

	private Map<String, Double> workerAccuracies;

	private double estimatedConfidence;

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getFormInputValue() {
		return formInputValue;
	}

	public void setFormInputValue(String formInputValue) {
		this.formInputValue = formInputValue;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public Set<String> getWorkerNativeIds() {
		return workerNativeIds;
	}

	public void setWorkerNativeIds(Set<String> workerNativeIds) {
		this.workerNativeIds = workerNativeIds;
	}

	public Map<String, Double> getWorkerAccuracies() {
		return workerAccuracies;
	}

	public void setWorkerAccuracies(Map<String, Double> workerAccuracies) {
		this.workerAccuracies = workerAccuracies;
	}

	public double getEstimatedConfidence() {
		return estimatedConfidence;
	}

	public void setEstimatedConfidence(double estimatedConfidence) {
		this.estimatedConfidence = estimatedConfidence;
	}
}
