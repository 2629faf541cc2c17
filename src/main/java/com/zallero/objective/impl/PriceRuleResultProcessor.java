/*
 * Applies a price rule's outcome to the current per-crowd prices of a run. A valid single reward
 * is applied to every crowd; otherwise each crowd takes its own valid entry from the per-crowd
 * map. Prices that differ by less than MIN_PRICE_DELTA count as unchanged. Only when at least one
 * price changed are the prices saved and the run's hit type changed through the batch service.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IPriceRuleResultProcessor;
import com.zallero.objective.model.PriceRuleContext;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.batch.IRunBatchService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PriceRuleResultProcessor implements IPriceRuleResultProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(PriceRuleResultProcessor.class);
	/**
	 * Serves both as the tolerance for equal prices and as the smallest reward accepted as valid.
	 */
	private static final double MIN_PRICE_DELTA = 0.00001;
	
	@Autowired
	private IRunService runService;
	
	@Autowired
	private IRunBatchService batchService;
	
	@Override
	public void processResult(PriceRuleContext context) {
		Run run = context.getRun();
		
		Set<CrowdPrice> crowdPrices = run.getDescription().getCurrentCrowdPrices();
		Double reward = context.getNewReward();
		
		boolean priceChanged = false;
		// A valid single reward takes precedence; the per-crowd map is read only when the reward
		// is null or below MIN_PRICE_DELTA.
		if (isValid(reward)) {
			for (CrowdPrice crowdPrice : crowdPrices) {
				// |= does not short-circuit, so every crowd is updated even after an earlier
				// change.
				priceChanged |= changeCrowdPrice(crowdPrice, reward);
			}
		} else {
			for (CrowdPrice crowdPrice : crowdPrices) {
				// A crowd missing from the map, or with an invalid entry, keeps its current price.
				Double newPrice = context.getNewRewardPerCrowd().get(crowdPrice.getCrowdId());
                if (isValid(newPrice)) {
                    priceChanged |= changeCrowdPrice(crowdPrice, newPrice);
                }
            }
		}
		
		if(priceChanged) {
			// The saved run returned by the service is used from here on, for logging and the hit
			// type change.
			run = runService.updateCurrentCrowdPrices(run.getId(), crowdPrices);
			logger.debug("Price is changed for run #{}. New PricePerCrowd = {}", run.getUuid(),
					run.getDescription().getCurrentCrowdPrices());

			batchService.changeRunHitType(run, true);
		} else {
			logger.debug("Price is not changed for run #{}. Price = {}, PricePerCrowd = {}",
					(Object)run.getUuid(), context.getNewReward(), context.getNewRewardPerCrowd());
		}
	}
	
	private boolean changeCrowdPrice(CrowdPrice crowdPrice, Double newPrice) {
        boolean priceChanged = false;
        if (!isSamePrice(crowdPrice, newPrice)) {
            crowdPrice.setPrice(newPrice);
            priceChanged = true;
        }
        return priceChanged;
    }
	
	private boolean isSamePrice(CrowdPrice crowdPrice, double newPrice) {
	    // Example: 0.50 against 0.500005 differs by 0.000005, which is under 0.00001, so the price
	    // counts as unchanged.
	    return (Math.abs(crowdPrice.getPrice() - newPrice) < MIN_PRICE_DELTA);
	}
	
	private boolean isValid(Double price) {
        // Rejects null, zero and negative prices, as well as tiny ones such as 0.000005.
        return price != null && price >= MIN_PRICE_DELTA;
    }

}
