/*
 * Resolves a distribution strategy from its enum constant.
 */
package com.zallero.requester.service.mes;

public interface ITaskDistributionStrategyFactory
{
	ITaskDistributionStrategy getStrategy(TaskDistributionStrategyEnum distributionName);
}
