package com.zallero.objective;

import com.zallero.objective.model.AnswerCompareStatistics;
import com.zallero.objective.model.RuleContext;

import java.util.Map;
import java.util.Set;

/**
 * Adjudicates HITs and stores answer statistics. adjudicateHit returns a set of strings. Both the
 * HIT and the applyRules argument are passed as Long ids.
 */
public interface IRuleProcessingService {

    /**
     * Executes rules for the given HIT
     *
     * @param hitId
     * @param applyRules
     * @return
     */
    Set<String> adjudicateHit(Long hitId, Long applyRules);

    /**
     * Save worker answer statistics
     * 
     * @param workerAdjudication
     * @param collectedStats
     * @return
     */
    Map<String, AnswerCompareStatistics> processWorkerAnswersResults(RuleContext workerAdjudication,
        Map<String, String[]> collectedStats);

    /**
     * Prepare rule context information for rule execution by {@link IRuleExecutor}
     * 
     * @param assignmentsFilter
     * @return
     */
    RuleContext prepareRuleContext(String assignmentsFilter);

}
