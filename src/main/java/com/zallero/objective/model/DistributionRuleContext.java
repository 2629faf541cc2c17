/*
 * Rule context that passes a task distribution strategy context to a business rule and holds the
 * resulting map from each crowd to the hits assigned to it. The map starts out null and is only
 * filled in by setDistribution.
 */
package com.zallero.objective.model;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.List;
import java.util.Map;

public class DistributionRuleContext extends RuleContextSupport {

    private static final long serialVersionUID = 1949007987993062684L;

    private TaskDistributionStrategyContext distributionContext;
    private Map<Crowd, List<AwsHit>> distribution;

    
    public DistributionRuleContext(BusinessRule rule, TaskDistributionStrategyContext distributionContext) {
        super(rule);
        this.distributionContext = distributionContext;
    }

    public TaskDistributionStrategyContext getDistributionContext() {
        return distributionContext;
    }

    public void setDistributionContext(TaskDistributionStrategyContext distributionContext) {
        this.distributionContext = distributionContext;
    }

    public Map<Crowd, List<AwsHit>> getDistribution() {
        return distribution;
    }
    
    public void setDistribution(Map<Crowd, List<AwsHit>> distribution) {
        this.distribution = distribution;
    }

    @Override
    public String toString() {
        // Calls getWorkforce on the distribution context, so toString throws a
        // NullPointerException when that context is null.
        return "DistributionRuleContext [workforce=" + distributionContext.getWorkforce() + "]";
    }
    

}
