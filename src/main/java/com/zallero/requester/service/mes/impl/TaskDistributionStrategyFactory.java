/*
 * Builds a new distribution strategy on each call by reflection from the class the enum value
 * names.
 */
package com.zallero.requester.service.mes.impl;

import com.zallero.requester.service.mes.ITaskDistributionStrategy;
import com.zallero.requester.service.mes.ITaskDistributionStrategyFactory;
import com.zallero.requester.service.mes.TaskDistributionStrategyEnum;

import org.springframework.stereotype.Component;

/**
 * Distribution strategy factory.
 *
 */
@Component
public class TaskDistributionStrategyFactory implements ITaskDistributionStrategyFactory {

	@Override
	public ITaskDistributionStrategy getStrategy(TaskDistributionStrategyEnum strategyType) {
		try {
			// This needs an accessible no-argument constructor on the strategy class; either
			// reflection failure is rethrown as IllegalArgumentException naming the strategy type.
			return strategyType.getStrategyClass().newInstance();
		} catch (IllegalAccessException exc) {
			throw new IllegalArgumentException("Task distribution strategy '" + strategyType + "' not found", exc);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Task distribution strategy '" + strategyType + "': failed to instantiate", e);
		}
	}

}
