package com.zallero.objective;

import com.zallero.objective.model.PriceRuleContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;

import java.util.Set;

/**
 * Builds contexts for two kinds of rules. Adjudication contexts come from a question, a HIT and
 * its worker assignments. Price contexts come from a run. Despite its name, the first parameter is
 * a Question, not an id.
 */
public interface IRuleContextBuilder {

    /**
     * Prepare rule context for manual and automated answers and worker statistics processsing
     * 
     * @param hitId
     * @param hit
     * @param workerAssignments
     * @param selectedRule
     * @return
     */
    RuleContext prepareRuleContext(Question hitId,
                                                AwsHit hit, Set<AwsHitAssignment> workerAssignments,
                                                BusinessRule selectedRule);

    /**
     * Prepare rule context for run price result setup on assignment level
     * 
     * @param run
     * @param rule
     * @return
     */
    PriceRuleContext preparePriceRuleContext(Run run,
                                                BusinessRule rule);

}
