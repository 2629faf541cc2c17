/*
 * Checks whether the licenses tied to a set of crowd prices can each cover a run's cost. The cost
 * is either passed in or estimated from the prices, hit count and maximum assignments. The
 * campaign overload of hasFundsForRun first reads those inputs from the campaign's submission
 * configuration. A run has funds only when no priced license has a balance below the cost.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.account.model.License;
import com.zallero.requester.service.mes.ICrowdService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.mes.impl.TaskSubmissionConfiguration;
import com.zallero.requester.service.run.IRunCostEstimator;
import com.zallero.requester.service.run.ISufficientFundsValidator;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class SufficientFundsValidatorImpl implements ISufficientFundsValidator {
    
	private static final Logger logger = LoggerFactory.getLogger(SufficientFundsValidatorImpl.class);

	@Autowired
	private IWorkforceService workforceService;
	
	@Autowired
	private IRunCostEstimator runCostEstimator;
	
	@Autowired
	private ICrowdService crowdService;
	
	@Override
	public Collection<License> getLicenseWithInsufficientBalance(
			Set<CrowdPrice> crowdPrices, int hitCount, int maxAssignments) {
		return validateBalanceForHumanRun(hitCount, crowdPrices, maxAssignments);
	}

	@Override
	public boolean hasFundsForRun(Long campaignId, int hitCount) {
		// A null second argument is passed when reading the campaign's submission configuration.
		TaskSubmissionConfiguration submissionConfig = workforceService.getSubmissionConfiguration(campaignId, null);
		int maxAssignments = submissionConfig.getMaxAssignments();
		Set<CrowdPrice> prices = submissionConfig.getCrowdPrices();		
		Collection<License> insufficientFundLicenses = getLicenseWithInsufficientBalance(prices, hitCount, maxAssignments);
		return insufficientFundLicenses.isEmpty();
	}

	@Override
	public boolean hasFundsForRun(Set<CrowdPrice> prices, double runCost) {
		Set<License> licenses = crowdService.getPricedCrowdLicenses(prices);		
		return getLicensesWithInsufficientBalance(licenses, runCost).isEmpty();
	}
	
	private Collection<License> validateBalanceForHumanRun(int hitCount, Set<CrowdPrice> crowdPrices, int maxAssignments) {		
		// Cost estimation is delegated to the run cost estimator using the prices, hit count and
		// assignments.
		double runCost = runCostEstimator.calculateRunCost(crowdPrices, hitCount, maxAssignments);
		Set<License> licenses = crowdService.getPricedCrowdLicenses(crowdPrices);
		
		Collection<License> invalidLicenses = getLicensesWithInsufficientBalance(licenses, runCost);
		// This logs at debug level even when no license falls short.
		logger.debug("Insufficient funds on licenses #{} for run with cost {}", invalidLicenses, runCost);
		return invalidLicenses;
	}

	private Collection<License> getLicensesWithInsufficientBalance(Set<License> licenses, double runCost) {
		Set<License> res = new HashSet<License>();
		for (License license : licenses) {
			// Each license is checked against the full run cost, not a share of it. A balance of
			// 50 against a cost of 80 is insufficient even if another license holds 100. A balance
			// equal to the cost counts as sufficient.
			if (license.getBalanceNumber() < runCost) {
				res.add(license);
			}
		}
		return res;
	}

}
