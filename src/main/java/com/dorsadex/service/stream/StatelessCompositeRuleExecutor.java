/*
 * Runs one stateless step of a composite campaign and writes the outcome back into the
 * StatelessExecutorContext. It loads the run, finds the current campaign map by id, builds a rule
 * context and rejects split data. APPROVE_ALL rules are short-circuited by copying input to output
 * and following the first outcome link. Other rules are executed, and the post-processor fills the
 * output data and next step id. The package-private setters let callers replace the rule executor,
 * context builder and post-processor.
 */
package com.dorsadex.service.stream;

import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.run.IRunService;
import com.dorsadex.service.exception.StatelessCompositeRuleProcessingException;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StatelessCompositeRuleExecutor {

    private static final Logger logger = LoggerFactory.getLogger(StatelessCompositeRuleExecutor.class);

    @Autowired
    private IRuleExecutor ruleExecutor;
    @Autowired
    private IRunService runService;
    @Autowired
    private StatelessCompositeRuleContextBuilder ruleContextBuilder;
    @Autowired
    private StatelessCompositeRulePostProcessor postProcessor;

    /**
     * REQUIRES_NEW suspends any caller transaction, so each call commits or rolls back on its own.
     * An unchecked exception thrown here, such as from checkSplitData, rolls back only this inner
     * transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void processCompositeCampaign(StatelessExecutorContext streamContext) {
        // The stopwatch is never reset before the branch, so the context-creation and APPROVE_ALL
        // trace lines both report time elapsed since this start.
        StopWatch sw = StopWatch.createStarted();
        Run rootRun = runService.getById(streamContext.getRunId());
        CampaignMap currentStep = findCampaignMapById(rootRun, streamContext.getCampaignMapId());

        CompositeRuleContext ruleContext = ruleContextBuilder.build(rootRun, currentStep, streamContext);
        BusinessRule rule = currentStep.getBusinessRule();
        logger.trace("Workflow rule context creation took : {}", sw);
        // Runs before either branch, so a rejected split case never reaches the APPROVE_ALL
        // shortcut or rule execution.
        checkSplitData(streamContext, currentStep, rule);
        if (RuleContextFlagUtils.isApproveAllRule(rule)) {
            logger.debug("APPROVE_ALL rule #{} is executed without Drools", rule.getId());
            // Only the first outcome link is followed; get(0) throws if the step has no outcome
            // links.
            CompositeStepLink link = currentStep.getOutcomeLinks().get(0);
            CampaignMap nextStep = link.getToStep();
            // Moves the data rather than copying it. Input {a=1} with output {a=0,b=2} becomes
            // output {a=1,b=2}, and input is then emptied.
            streamContext.getOutputData().putAll(streamContext.getInputData());
            streamContext.getInputData().clear();
            // A link with no target step leaves the next campaign map id null.
            streamContext.setCampaignMapId(nextStep == null ? null : nextStep.getId());
            logger.trace("Workflow rule execution took : {}", sw);

        } else {

            ruleExecutor.executeRules(ruleContext);
            logger.trace("Workflow rule execution took : {}", sw);
            // A fresh stopwatch so the post-processing trace shows only its own duration.
            sw = StopWatch.createStarted();
            postProcessor.process(rootRun, currentStep, ruleContext, streamContext);
            logger.trace("Workflow rule result processing took : {}", sw);
        }


    }

    /**
     * Throws in two cases, both requiring an outcome link to a streamed step: the context is
     * already marked split, or the rule itself carries the split-data flag. The first message
     * reports the original hit id, the second the rule name and id.
     */
    private void checkSplitData(StatelessExecutorContext streamContext, CampaignMap currentStep, BusinessRule rule) {
        if (streamContext.isSplitted() && isStatelessStepAfterSplitData(currentStep)) {
            String title = currentStep.getCampaign().getTitle();
            throw new StatelessCompositeRuleProcessingException(String.format("Stateless execution does not support split data. Step '%s' [id=%s], hitId=%s", title, currentStep.getId(), streamContext.getOriginalHitId()));
        } else if (RuleContextFlagUtils.isSplitData(rule) && isStatelessStepAfterSplitData(currentStep)) {
            String title = currentStep.getCampaign().getTitle();
            throw new StatelessCompositeRuleProcessingException(String.format("Stateless execution does not support split data rule. Step '%s' [id=%s], rule '%s' [id=%s]", title, currentStep.getId(), rule.getName(), rule.getId()));
        }
    }

    private boolean isStatelessStepAfterSplitData(CampaignMap currentStep) {
        // Returns true at the first link whose target is streamed; a step with no outcome links
        // gives false.
        for (CompositeStepLink link : currentStep.getOutcomeLinks()) {
            if (link.getToStep().isStreamed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search over non-deleted maps only, so a deleted or unknown id throws instead of
     * returning null.
     */
    private CampaignMap findCampaignMapById(Run lastRun, Long campaignMapId) {
        for (CampaignMap campaignMap : lastRun.getCampaign().getNonDeletedCampaignMaps()) {
            if (campaignMap.getId().equals(campaignMapId)) {
                return campaignMap;
            }
        }
        throw new StatelessCompositeRuleProcessingException("Cannot find campaignMap by campaignMapId=" + campaignMapId);
    }

    void setRuleExecutor(IRuleExecutor ruleExecutor) {
        this.ruleExecutor = ruleExecutor;
    }

    void setRuleContextBuilder(StatelessCompositeRuleContextBuilder ruleContextBuilder) {
        this.ruleContextBuilder = ruleContextBuilder;
    }

    public void setPostProcessor(StatelessCompositeRulePostProcessor postProcessor) {
        this.postProcessor = postProcessor;
    }
}
