package com.zallero.objective;

import com.zallero.objective.model.RuleAssigmentContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.requester.model.Run;
import com.zallero.worker.model.WorkerActivityContainerDTO;

import java.util.Map;

/**
 * processRuleResults and processForcedRuleResults return true when no answer data points exist, so
 * true means there was nothing to process, not success. reprocessAnswers needs a finalized
 * campaign in the context. With removeOriginalProcessing set to true, the original assignments are
 * cleaned, which suits a single run without later reprocessing.
 */
public interface IRuleResultProcessor {
    /**
     * Process result for Worker Adjudication and answer worker statistics.
     * 
     * @param ruleContext to find current campaign and rule
     * @param containers
     * @return true if there are no answer data points available
     */
    boolean processRuleResults(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> containers);

    /**
     * Process result for Worker Adjudication and answer worker statistics
     * 
     * @param ruleContext
     * @param containers
     * @return true if there are no answer data points available
     */
    boolean processForcedRuleResults(RuleContext ruleContext, Map<String, WorkerActivityContainerDTO> containers);

    /**
     * Analyzes {@link RuleContext} for trained Workers
     * 
     * @param ruleContext
     */
    void processRuleResultsForTraining(RuleContext ruleContext);

    /**
     * Process result of rule for bonus award on worker account
     * 
     * @param saveRun
     */
    void processBonusForCompletedCampaign(Run saveRun);

    /**
     * Assigns or revoke reward or penalty (qualification) for HIT assignment worker based on the original HIT result
     * 
     * @param context
     */
    void changeQualification(RuleAssigmentContext context);

    /**
     * @param ruleContext - rule context to prepare run configuration to reprocess answers, should exists finalized
     *                campaign
     * @param removeOriginalProcessing - true if we should clean original assignments (suitable when we run one time and
     *                not use reprocessing)
     */
    void reprocessAnswers(RuleContext ruleContext, boolean removeOriginalProcessing);

}
