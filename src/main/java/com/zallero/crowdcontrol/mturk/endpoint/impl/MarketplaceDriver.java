/*
 * Describes one marketplace for IDriver: its id, name, production and sandbox URLs and fee
 * settings are fixed in the constructor and returned unchanged. The only derived values are the
 * per-task fee, chosen by assignment count, and whether both environments share workers, judged by
 * URL equality. createClient hands this driver, the license and the sandbox flag to a new
 * MarketplaceClient, and getEndpointUrl picks the URL by that same flag.
 */
package com.zallero.crowdcontrol.mturk.endpoint.impl;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IDriver;

/**
 * A marketplace reached at one endpoint URL per environment, with its fee schedule.
 */
public class MarketplaceDriver implements IDriver<MarketplaceClient> {

	/** From this number of assignments a task pays the large-task fee. */
	private static final long LARGE_TASK_ASSIGNMENTS = 10L;

	private final String driverId;
	private final String driverName;
	private final String productionUrl;
	private final String sandboxUrl;
	private final double fee;
	private final double largeTaskFee;
	private final double minimumFee;
	private final double masterFeePercentage;
	private final boolean groupSupported;

	public MarketplaceDriver(String driverId, String driverName, String productionUrl, String sandboxUrl, double fee,
			double largeTaskFee, double minimumFee, double masterFeePercentage, boolean groupSupported) {
		this.driverId = driverId;
		this.driverName = driverName;
		this.productionUrl = productionUrl;
		this.sandboxUrl = sandboxUrl;
		this.fee = fee;
		this.largeTaskFee = largeTaskFee;
		this.minimumFee = minimumFee;
		this.masterFeePercentage = masterFeePercentage;
		this.groupSupported = groupSupported;
	}

	@Override
	public String getDriverId() {
		return driverId;
	}

	@Override
	public String getDriverName() {
		return driverName;
	}

	@Override
	public double getFeeDependsOnAssignmentAmount(long assignmentAmount) {
		// The boundary is inclusive: 9 assignments pay fee, 10 or more pay largeTaskFee, and zero
		// or negative counts pay fee.
		return assignmentAmount >= LARGE_TASK_ASSIGNMENTS ? largeTaskFee : fee;
	}

	@Override
	public double getMinimumFee() {
		return minimumFee;
	}

	@Override
	public double getMasterFeePercentage() {
		return masterFeePercentage;
	}

	@Override
	public boolean isGroupSupported() {
		return groupSupported;
	}

	/**
	 * Workers are the same in both environments when both are served at one URL.
	 */
	@Override
	public boolean hasEqualSandboxProductionWorker() {
		// The null check stops two missing URLs from counting as one shared URL; a null sandbox
		// URL also gives false.
		return productionUrl != null && productionUrl.equals(sandboxUrl);
	}

	public String getEndpointUrl(boolean sandbox) {
		return sandbox ? sandboxUrl : productionUrl;
	}

	@Override
	public MarketplaceClient createClient(License license, boolean sandbox) {
		// Every call builds a new client.
		return new MarketplaceClient(this, license, sandbox);
	}
}
