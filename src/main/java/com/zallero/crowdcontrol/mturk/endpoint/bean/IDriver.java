package com.zallero.crowdcontrol.mturk.endpoint.bean;

import com.zallero.account.model.License;

/**
 * A kind of crowd marketplace: its fees, what it supports and how its clients are made.
 *
 * @param <C> the client type the driver makes
 */
public interface IDriver<C extends IClient> {

	/**
	 * The id a license names in its endpoint settings to choose this driver.
	 */
	String getDriverId();

	String getDriverName();

	/**
	 * Fee in percent of the reward for a task with the given number of assignments.
	 */
	double getFeeDependsOnAssignmentAmount(long assignmentAmount);

	/**
	 * Smallest fee per assignment, in dollars.
	 */
	double getMinimumFee();

	/**
	 * Extra fee in percent of the reward for each master qualification a task requires.
	 */
	double getMasterFeePercentage();

	/**
	 * Whether group and click-worker qualifications can be kept on this marketplace.
	 */
	boolean isGroupSupported();

	/**
	 * Whether a worker has the same id in the sandbox and in production.
	 */
	boolean hasEqualSandboxProductionWorker();

	/**
	 * The sandbox flag picks which environment of the license's account the client talks to.
	 */
	C createClient(License license, boolean sandbox);
}
