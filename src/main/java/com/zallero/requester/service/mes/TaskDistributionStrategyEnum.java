/*
 * Lists the available task distribution strategies; each constant carries the
 * AbstractDistributionStrategy subclass that implements it, returned by getStrategyClass, so a
 * strategy class can be looked up from its constant.
 */
package com.zallero.requester.service.mes;

import com.zallero.requester.service.mes.impl.AbstractDistributionStrategy;
import com.zallero.requester.service.mes.impl.AdvancedStrategy;
import com.zallero.requester.service.mes.impl.EvenlyStrategy;

public enum TaskDistributionStrategyEnum
{
	EVENLY(EvenlyStrategy.class),
	ADVANCED(AdvancedStrategy.class);

	private Class<? extends AbstractDistributionStrategy> strategyClass;

	TaskDistributionStrategyEnum(Class<? extends AbstractDistributionStrategy> strategyClazz)
	{
		strategyClass = strategyClazz;
	}

	public Class<? extends AbstractDistributionStrategy> getStrategyClass()
	{
		return strategyClass;
	}
}
