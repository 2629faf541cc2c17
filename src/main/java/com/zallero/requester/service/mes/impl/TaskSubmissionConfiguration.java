package com.zallero.requester.service.mes.impl;

import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.util.Set;

/**
 * Encapsulation of the configuration applied for task submission.
 *
 */
public class TaskSubmissionConfiguration {

	/**
	 * Fixed at construction; only campaignSpecified can change afterwards.
	 */
	private final Workforce workforce;

	private final Set<CrowdPrice> crowdPrices;

	private final int maxAssignments;

	/**
	 * Defaults to false until the setter is called.
	 */
	private boolean campaignSpecified;

	/**
	 * Constructor.
	 *
	 * @param workforce the workforce to be used for task submission.
	 * @param crowdPrices the crowd prices to be applied for task submission.
	 * @param maxAssignments the max assignments per task.
	 */
	public TaskSubmissionConfiguration(Workforce workforce, Set<CrowdPrice> crowdPrices,
			int maxAssignments) {
		this.workforce = workforce;
		this.crowdPrices = crowdPrices;
		this.maxAssignments = maxAssignments;
	}

	public Workforce getWorkforce() {
		return workforce;
	}

	public Set<CrowdPrice> getCrowdPrices() {
		return crowdPrices;
	}

	public int getMaxAssignments() {
		return maxAssignments;
	}

	public boolean isCampaignSpecified() {
		return campaignSpecified;
	}

	public void setCampaignSpecified(boolean campaignSpecified) {
		this.campaignSpecified = campaignSpecified;
	}

	@Override
	public String toString() {
		// Only the workforce id is printed, and null when there is no workforce, to keep the
		// output short.
		return "TaskSubmissionConfiguration [workforce=" +
				(workforce == null ? null : workforce.getId()) +
				", crowdPrices=" + crowdPrices +
				"]";
	}

}
