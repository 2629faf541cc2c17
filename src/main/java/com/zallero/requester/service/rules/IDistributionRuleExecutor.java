package com.zallero.requester.service.rules;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.List;
import java.util.Map;

/**
 * service with logic for executing distribution rules
 *
 */
public interface IDistributionRuleExecutor {

	/**
	 * return map of awsHit that meet requirement of rule
	 */
	Map<Crowd, List<AwsHit>> executeDistributionRule(BusinessRule rule, TaskDistributionStrategyContext context);
}
