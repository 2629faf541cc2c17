/*
 * Contract for a distribution strategy: getName reports its enum constant, getTaskDistribution
 * maps a context's hits to crowds, and getTaskRedistribution regroups existing endpoint tasks by
 * crowd given such a hit distribution.
 */
package com.zallero.requester.service.mes;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.List;
import java.util.Map;

public interface ITaskDistributionStrategy
{
	TaskDistributionStrategyEnum getName();

	Map<Crowd, List<AwsHit>> getTaskDistribution(TaskDistributionStrategyContext context);

	Map<Crowd, List<EndpointTask>> getTaskRedistribution(List<EndpointTask> endpointTasks, Map<Crowd, List<AwsHit>> taskDistribution);
}
