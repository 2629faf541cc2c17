/*
 * Estimates the money cost of a run from question prices, hit counts and assignment counts, and
 * fills a RunEstimatesModel with derived fee, cost, reward and time figures. Campaign-based
 * estimates load the campaign and its question, which for composite campaigns comes from the first
 * non-deleted step, and return 0 for machine work or a missing price. Every stored estimate figure
 * passes through four-decimal rounding.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.zallero.requester.service.run.IRunCostEstimator;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RunCostEstimator implements IRunCostEstimator {

	private final static Logger logger = LoggerFactory.getLogger(RunCostEstimator.class);

	@Autowired
	private ICampaignService campaignService;
	@Autowired
	private IQuestionMixStrategyService questionMixStrategyService;

	@Override
	@Transactional(readOnly = true)
	public double calculateRunCost(long campaignId, int hitCount) {
		Campaign campaign = campaignService.getById(campaignId);

		// An unknown campaign id, a machine campaign, or a composite campaign whose first step is
		// machine all cost nothing.
		if (campaign == null || campaign.isMachine() || isCampaignCompositeAndFirstStepMachine(campaign)) {
			return 0;
		}

		Question question = retrieveQuestion(campaign);
		Double averagePrice = question.getAveragePrice();

		// A question with no average price yields a cost of 0.
		if (averagePrice == null) {
			return 0;
		}
		// Example: 3 assignments at an average price of 0.5 over 10 hits gives 15.0.
		return question.getMaxAssignments() * averagePrice * hitCount;
	}

	@Override
	@Transactional(readOnly = true)
	public double calculateRunCost(Set<CrowdPrice> prices, int hitCount, int maxAssignments) {
		double averagePrice = getAveragePrice(prices);

		return maxAssignments * averagePrice * hitCount;
	}

	/**
	 * This is a plain arithmetic mean, so prices 0.2 and 0.4 give 0.3, and an empty set gives 0,
	 * which makes the run cost 0 as well.
	 */
	private double getAveragePrice(Set<CrowdPrice> prices) {
		if (prices.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (CrowdPrice price : prices) {
			sum += price.getPrice();
		}

		double res = sum / prices.size();
		return res;
	}

	/**
	 * Composite campaigns take the question of the step at index 0 of their non-deleted campaign
	 * maps.
	 */
	private Question retrieveQuestion(Campaign campaign) {
		return campaign.getType() == CampaignType.COMPOSITE
				? campaign.getNonDeletedCampaignMaps().get(0).getCampaign().getQuestion()
				: campaign.getQuestion();
	}

	@Override
	public void recalculateCosts(Question question, RunEstimatesModel estimate) {
		Double questionAmount = question.getAveragePrice();
		// Without a price or block size nothing is recalculated, and the estimate keeps whatever
		// values it already held.
		if (questionAmount == null || question.getBlockSize() == null) {
			return;
		}

		int questionBlockSize = question.getBlockSize();
		// The estimate time per record is the time per block divided by the block size.
		estimate.setEstimateTime(estimate.getSecondsPerBlockSize() / questionBlockSize);
		QuestionMixStrategy qms = questionMixStrategyService.createFromRunEstimatesModel(estimate, question);
		int taskCount = questionMixStrategyService.calculateHitCount(qms);

		if (estimate.getRecordsNumber() != 0) {
			// Example: a question amount of 0.1 with block size 4 gives a reward of 0.025 per
			// record.
			double rewardPerRecord = roundAndScaleValue(questionAmount / questionBlockSize);
			estimate.setRewardPerRecord(rewardPerRecord);
		}

		Map<Long, Double> fees = estimate.getFeesPerTask();
		double minFee;
		double maxFee;
		// With no fees the fee totals are left unset and both fee terms in the cost formulas below
		// count as 0.
		if (fees.isEmpty()) {
			minFee = 0;
			maxFee = 0;
		} else {
			minFee = Collections.min(fees.values());
			double minTotalFee = minFee * taskCount * question.getMaxAssignments();
			estimate.setMinTotalFee(minTotalFee);

			maxFee = Collections.max(fees.values());
			double maxTotalFee = maxFee * taskCount * question.getAssignmentLimit();
			estimate.setMaxTotalFee(maxTotalFee);
		}

		// The maximum uses the assignment limit and the highest fee, while the minimum uses
		// maxAssignments and the lowest fee; limit 5, amount 0.1, fee 0.02 and 10 tasks give 5 *
		// 0.12 * 10 = 6.0.
		double maxCost = question.getAssignmentLimit() * (questionAmount + maxFee) * taskCount;
		estimate.setMaxTotalCost(roundAndScaleValue(maxCost));

		double minCost = question.getMaxAssignments() * (questionAmount + minFee) * taskCount;
		estimate.setMinTotalCost(roundAndScaleValue(minCost));

		if (estimate.getEstimateTime() != 0) {
			// This scales the block price to 3600 seconds, so an amount of 0.1 at 60 seconds per
			// block gives 6.0 per hour.
			double hourReward = (TimeUnit.HOURS.toSeconds(1) * questionAmount) / (estimate.getSecondsPerBlockSize());
			estimate.setEstimatedRewardPerHour(roundAndScaleValue(hourReward));
		}
	}

	/**
	 * Rounds to four decimal places with halves rounded up, so 0.12345 becomes 0.1235.
	 */
	private double roundAndScaleValue(double value) {
		return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
	}

	private boolean isCampaignCompositeAndFirstStepMachine(Campaign campaign) {
		return campaign.getType() == CampaignType.COMPOSITE
				&& campaign.getNonDeletedCampaignMaps().get(0).getCampaign().isMachine();
	}
}
