/*
 * Builds a CompositeRuleContext for running one step's business rule against a single item
 * supplied as plain input data. The context receives the rule, step index, run and campaign map,
 * and a one-run list. One question built from the input data is registered both as facts and as
 * last-step data items. The context also gets one CompositeStep per non-deleted campaign map of
 * the run's campaign, the campaign's tags under STEPS_TAGS, and the SQC and data store services.
 */
package com.dorsadex.service.stream;

import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.objective.model.CompositeRuleDataItemContext;
import com.zallero.objective.model.CompositeStep;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.sqc.ISqcService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatelessCompositeRuleContextBuilder {

    private static final Logger logger = LoggerFactory.getLogger(StatelessCompositeRuleContextBuilder.class);

    /*
       Mandatory services for stateless rule execution
    */
    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private ISqcService sqcService;

    public CompositeRuleContext build(Run streamRun, CampaignMap campaignMap, StatelessExecutorContext streamContext) {
        CompositeRuleContext ctx = new CompositeRuleContext(
                campaignMap.getBusinessRule(),
                campaignMap.getStepIndex(),
                streamRun,
                new HashMap<>(),
                campaignMap);

        ctx.setSqcService(sqcService);

        // Collections.singletonList is immutable, so the context sees exactly this one run.
        ctx.setRuns(Collections.singletonList(streamRun));
        logger.debug("Rule:");
        logger.debug("\t{} {}:", campaignMap.getStepIndex(), streamRun.getTitle());

        AwsHitQuestion question = convertInputDataToQuestions(streamContext.getItemId(), streamContext.getInputData());

        // The same one-element list instance is handed to both addFacts and addLastStepDataItems.
        ArrayList<CompositeRuleDataItemContext> questionCtx = Lists.newArrayList(new CompositeRuleDataItemContext(question, streamRun));
        ctx.addFacts(streamRun, questionCtx);
        ctx.addLastStepDataItems(questionCtx);

        preparePossibleSteps(streamRun, ctx);

        // Stored in the context's property map under the fixed key STEPS_TAGS.
        ctx.getProperties().put("STEPS_TAGS", campaignMap.getCampaign().getTagsMap());

        ctx.setDataStoreService(dataStoreService);
        return ctx;
    }

    /**
     * Wraps the input map as answers of a question attached to a new empty AwsHit. Each key/value
     * pair becomes one answer item with the same true and -1 arguments, so an empty map yields a
     * question with no answers.
     */
    private AwsHitQuestion convertInputDataToQuestions(Long itemId, Map<String, String> inputData) {
        AwsHitQuestion q = new AwsHitQuestion();
        q.setItemId(itemId);
        q.setHit(new AwsHit());
        for (Map.Entry<String, String> entry : inputData.entrySet()) {
            q.addAnswerItem(entry.getKey(), entry.getValue(), true, -1);
        }
        return q;
    }

    private void preparePossibleSteps(Run rootRun, CompositeRuleContext ctx) {
        for (CampaignMap cm : rootRun.getCampaign().getNonDeletedCampaignMaps()) {
            // Only the map whose step index equals the run's step identity is marked fired; for
            // example, step index 2 with identity 2 gives fired=true. The third argument is always
            // false.
            boolean fired = cm.getStepIndex().equals(rootRun.getStepIdentity());
            CompositeStep step = new CompositeStep(cm, fired, false);
            ctx.getActivities().add(step);
        }
    }
}
