/*
 * Splits hits across the workforce's crowds in turn, so crowd counts differ by at most one.
 */
package com.zallero.requester.service.mes.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.requester.service.mes.TaskDistributionStrategyEnum;
import com.zallero.dorsadex.model.mes.Crowd;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Evenly strategy implementation.
 *
 */
public class EvenlyStrategy extends AbstractDistributionStrategy {

	@Override
	public TaskDistributionStrategyEnum getName() {
		return TaskDistributionStrategyEnum.EVENLY;
	}

	@Override
	public Map<Crowd, List<AwsHit>> getTaskDistribution(TaskDistributionStrategyContext context) {
		Map<Crowd, List<AwsHit>> result = new HashMap<>();
		// The cycling iterator restarts the crowd list endlessly; with crowds A and B and five
		// hits, A gets hits 1, 3 and 5, and B gets 2 and 4. Crowds beyond the hit count get no key
		// in the result.
		Iterator<Crowd> licenseIterator = Iterators.cycle(context.getWorkforce().getCrowds());
		for (AwsHit hit : context.getHits()) {
			Crowd crowd = licenseIterator.next();
			if (!result.containsKey(crowd)) {
				result.put(crowd, new ArrayList<>());
			}
			result.get(crowd).add(hit);
		}
		return result;
	}

}
