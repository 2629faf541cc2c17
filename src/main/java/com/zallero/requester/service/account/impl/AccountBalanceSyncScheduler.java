/*
 * Refreshes the stored balance of each active license from the remote client, then revalidates
 * credentials for all licenses. For each license, notification emails go out before the stored
 * balance is overwritten, because the notification check compares the new balance with the old one
 * still stored. A failure on one license is logged, and the loop moves on to the next.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.requester.service.account.ILicenseService;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountBalanceSyncScheduler {
	
	private static final Logger logger = LoggerFactory.getLogger(AccountBalanceSyncScheduler.class);

	/**
	 * Passed as the sandbox flag, so false selects the production client rather than the sandbox
	 * one.
	 */
	private static final boolean SANDBOX_PARAM_VALUE = false;


	@Autowired
	private AccountBalanceSyncService syncService;

	@Autowired
	private ILicenseService licenseService;

	@Autowired
	private IClientFactory clientFactory;

	
	public void syncBalances() {

		logger.trace("Updating account balances ... ");

		

		for (License license : licenseService.getActive()) {

			try {

				BigDecimal newBalance = clientFactory.getClient(license, SANDBOX_PARAM_VALUE).getAccountBalance();

				syncService.sendEmailNotifications(license.getId(), newBalance);

				syncService.updateLicenseBalance(license.getId(), newBalance);

			} catch (Exception e) {

				logger.warn("Failed to update balance for license {}", license, e);

			}

		}

		syncService.amazonCredentialValidation();

		logger.trace("Updating account balances ... done.");

	}


}
