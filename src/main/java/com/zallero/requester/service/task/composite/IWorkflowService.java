/*
 * Contract for building, saving and validating campaign workflows: diagram elements are filled
 * from maps of campaigns, business rules and campaign maps keyed by String, a WorkFlowContext is
 * saved into a Campaign, and a Run is checked into a list of validation results.
 */
package com.zallero.requester.service.task.composite;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.dorsadex.service.WorkFlowContext;

import java.util.List;
import java.util.Map;

public interface IWorkflowService {
    void initDiagramElements(Campaign campaignMap, Map<String, Campaign> campaigns,
                             Map<String, BusinessRule> businessRules, Map<String, CampaignMap> campaignMaps);

    Campaign save(WorkFlowContext context);

    List<IValidationResult> validate(Run run, Map<String, Campaign> campaigns,
                                     Map<String, BusinessRule> businessRules);

}
