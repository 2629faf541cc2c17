/*
 * Describes one assignment: the record it belongs to, the native id of the worker that did it,
 * when it was accepted and submitted, and the rules applied. All fields start as null.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.Date;

/**
 * Work done by a bot on one record.
 */
public class AwsHitAssignmentDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String assignmentId;
	/**
	 * Holds the record object passed to the setter, not a copy, so later changes to that object
	 * show here.
	 */
	private AwsHitDto awsHit;
	private String workerNativeId;
	/**
	 * Date is mutable and the getter returns the stored instance, so a caller changing it changes
	 * this object too.
	 */
	private Date acceptTime;
	private Date submitTime;
	/**
	 * Kept as one string; no format is parsed in this class.
	 */
	private String appliedRules;

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public AwsHitDto getAwsHit() {
		return awsHit;
	}

	public void setAwsHit(AwsHitDto awsHit) {
		this.awsHit = awsHit;
	}

	public String getWorkerNativeId() {
		return workerNativeId;
	}

	public void setWorkerNativeId(String workerNativeId) {
		this.workerNativeId = workerNativeId;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public String getAppliedRules() {
		return appliedRules;
	}

	public void setAppliedRules(String appliedRules) {
		this.appliedRules = appliedRules;
	}
}
