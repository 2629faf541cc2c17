/*
 * Mutable carrier for one extension request: the run, the marketplace task and the amounts to add,
 * set through setters and read back unchanged. Nothing is checked or derived, so both increments
 * stay 0 and run, task and items stay null until set.
 */
package com.zallero.crowdcontrol.mturk.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;

import java.util.List;

/**
 * What to add to a task on the marketplace: more assignments, more time, or both.
 */
public class ExtendHitContext {

	private Run run;
	private EndpointTask endpointTask;
	private int maxAssignmentsIncrement;
	/**
	 * Counted in seconds, so one extra day is 86400.
	 */
	private long expirationIncrementInSeconds;
	private List<HitSubmissionDataItem> items;

	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public EndpointTask getEndpointTask() {
		return endpointTask;
	}

	public void setEndpointTask(EndpointTask endpointTask) {
		this.endpointTask = endpointTask;
	}

	public int getMaxAssignmentsIncrement() {
		return maxAssignmentsIncrement;
	}

	public void setMaxAssignmentsIncrement(int maxAssignmentsIncrement) {
		this.maxAssignmentsIncrement = maxAssignmentsIncrement;
	}

	public long getExpirationIncrementInSeconds() {
		return expirationIncrementInSeconds;
	}

	public void setExpirationIncrementInSeconds(long expirationIncrementInSeconds) {
		this.expirationIncrementInSeconds = expirationIncrementInSeconds;
	}

	public List<HitSubmissionDataItem> getItems() {
		return items;
	}

	public void setItems(List<HitSubmissionDataItem> items) {
		this.items = items;
	}
}
