/*
 * Turns executed-rule results into the stateless context's output. Each activity flagged as a next
 * step contributes the values of its first calculated submission to the output data. Those values
 * are cleaned of duplicates and check suffixes first, and the activity also sets the next campaign
 * map id. Afterwards, more than one next step is rejected if any of them is streamed.
 */
package com.dorsadex.service.stream;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.objective.model.CompositeStep;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.util.AnswerUtils;
import com.dorsadex.service.exception.StatelessCompositeRuleProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatelessCompositeRulePostProcessor {

    @Autowired
    private IEventTrackingService eventService;

    public void process(Run rootRun, CampaignMap currentStep, CompositeRuleContext ruleContext, StatelessExecutorContext statelessCtx) {
        List<CampaignMap> nextSteps = new ArrayList<>();
        // Several next steps merge their outputs in activity order, and the last one wins both for
        // equal keys and for campaignMapId. With no next step, the output and campaignMapId stay
        // untouched.
        for (CompositeStep activity : ruleContext.getActivities()) {
            if (activity.isNextStep()) {
                nextSteps.add(activity.getActivity());
                CampaignMap next = activity.getActivity();
                List<SubmissionResultDTO> calculatedQuestions = activity.getCalculatedQuestions();
                Map<String, String> outputData = getOutputData(calculatedQuestions);
                statelessCtx.getOutputData().putAll(outputData);
                statelessCtx.setCampaignMapId(next == null ? null : next.getId());
            }
        }
        // Runs after the loop, so the context's output data and campaignMapId are already changed
        // when it throws.
        checkSplitData(statelessCtx, currentStep, nextSteps);
    }

    private void checkSplitData(StatelessExecutorContext statelessCtx, CampaignMap currentStep, List<CampaignMap> nextSteps) {
        // One next step always passes, as do several with none streamed. Two next steps with the
        // second streamed throw, listing both steps by title and id.
        if (nextSteps.size() > 1) {
            for (CampaignMap nextStep : nextSteps) {
                if (nextStep.isStreamed()) {
                    String nextStepsDetails = nextSteps.stream()
                            .map(s -> String.format("'%s' [id=%s]", s.getCampaign().getTitle(), s.getId()))
                            .collect(Collectors.joining(", "));
                    String title = currentStep.getCampaign().getTitle();
                    String error = String.format("There is more than one next step after rule processing. Stateless execution does not support split data. Current step '%s' [id=%s], "
                            + "%s, hitId = %s", title, currentStep.getId(), nextStepsDetails, statelessCtx.getOriginalHitId());
                    throw new StatelessCompositeRuleProcessingException(error);
                }
            }
        }
    }

    private Map<String, String> getOutputData(List<SubmissionResultDTO> submissionResultDTOs) {
        // An empty result list is treated as a processing error.
        if (submissionResultDTOs.isEmpty()) {
            throw new StatelessCompositeRuleProcessingException("SubmissionResultDTO is empty after rule processing");
        }
        // Only the first calculated result is used; any further entries are ignored.
        SubmissionResultDTO dto = submissionResultDTOs.get(0);
        HitSubmissionDataItem item = new HitSubmissionDataItem(dto.getData());
        processDataItemSuffixes(item);
        return item.getValuesAsMap();
    }

    private void processDataItemSuffixes(HitSubmissionDataItem dataItem) {

        // Runs while names still carry their check suffixes, before the loop below strips them.
        AnswerUtils.removeNonCheckDuplicates(dataItem);

        for (HitSubmissionDataItemValue value : dataItem.getValues()) {
            value.setName(AnswerUtils.removeCheckSuffixes(value.getName()));
        }
        // Rebuilds the item's JSON from its values so it reflects the names set in the loop above.
        dataItem.updateJsonFromValues();
    }
}
