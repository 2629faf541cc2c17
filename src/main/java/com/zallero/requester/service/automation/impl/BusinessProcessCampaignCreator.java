/*
 * Builds a campaign from an automation use case's template workflow, splicing the original
 * campaign into the template's empty task slots. createCampaign clones the template, fills maps of
 * steps, rules and campaign maps through the workflow service, rewrites the structure XML with
 * replaceEmptyTasks and validates it against a draft run. Only a valid workflow is saved, through
 * a WorkFlowContext that marks every step and rule as updated, after which configuration
 * parameters are synced. createAutomationCampaign links the result into the original's campaign
 * maps and saves it again, or returns null when the workflow is invalid.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.automation.IBusinessProcessCampaignCreator;
import com.zallero.requester.service.automation.util.AutomationUtil;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.zallero.requester.service.task.composite.IWorkflowService;
import com.zallero.dorsadex.service.WorkFlowContext;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxGraphModel;
import com.dorsadex.service.model.DefaultTaskName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessProcessCampaignCreator implements IBusinessProcessCampaignCreator {
    private static final Logger logger = LoggerFactory.getLogger(BusinessProcessCampaignCreator.class);

    private final IWorkflowService workflowService;

    private final ICampaignService campaignService;

    private final ICampaignConfigurationParameterService globalVariablesService;

    @Autowired
    public BusinessProcessCampaignCreator(IWorkflowService workflowService,
                                          ICampaignService campaignService,
                                          ICampaignConfigurationParameterService globalVariablesService) {
        this.workflowService = workflowService;
        this.campaignService = campaignService;
        this.globalVariablesService = globalVariablesService;
    }

    /**
     * Returns the saved campaign when the workflow validates, otherwise the unsaved clone with
     * validWorkflow false. replaceEmptyTasks must run after initDiagramElements because it edits
     * the campaigns map that validation and the context then read.
     */
    @Override
    public Campaign createCampaign(Campaign originalCampaign, CompositeWorkSetting automationUseCase) {
        Campaign processCampaign = automationUseCase.getCampaign().clone();
        processCampaign.setTitle(getTitle(processCampaign.getTitle(), originalCampaign.getTitle()));

        Map<String, CampaignMap> campaignMaps = new HashMap<>();
        Map<String, Campaign> campaigns = new HashMap<>();
        Map<String, BusinessRule> rules = new HashMap<>();

        workflowService.initDiagramElements(processCampaign, campaigns, rules, campaignMaps);
        processCampaign.setCompositeStructureXml(replaceEmptyTasks(originalCampaign, processCampaign, campaigns));
        processCampaign.setValidWorkflow(validate(processCampaign, campaigns, rules));

        if (processCampaign.isValidWorkflow()) {
            mxGraphModel mxGraphModel = MxGraphUtil.xmlToGraphModel(processCampaign.getCompositeStructureXml());
            WorkFlowContext workFlowContext = WorkFlowContext.newBuilder()
                    .campaign(processCampaign)
                    .campaigns(campaigns)
                    .rules(rules)
                    .campaignMaps(campaignMaps)
                    .isRuleUpdateRequired(true)
                    .updatedSteps(getCampaignUuids(campaigns))
                    .updatedRules(rules.keySet())
                    .savedCampaignMxGraphModel(mxGraphModel)
                    .build();

            Campaign campaign = workflowService.save(workFlowContext);

            // Runs after the save because it needs the saved campaign's id.
            globalVariablesService.syncConfigurationParameters(campaign.getId());

            return campaign;
        }
        return processCampaign;
    }

    @Override
    public Campaign createAutomationCampaign(Campaign originalCampaign, CompositeWorkSetting automationUseCase) {
        Campaign automationCampaign = createCampaign(originalCampaign, automationUseCase);

        // An invalid workflow yields null, and nothing is linked or saved.
        if (!automationCampaign.isValidWorkflow()) {
            logger.debug("Automation use case {} workflow is not valid, skipping", automationUseCase.getUuid());
            return null;
        }

        AutomationUtil.addAutomatedCampaignUuidToCampaignMaps(originalCampaign, automationCampaign);
        logger.info("Created automation campaign {} from original campaign {} and automation use case {}",
                automationCampaign, originalCampaign, automationUseCase);
        // Saved once more after its uuid is added to the original's campaign maps.
        return campaignService.save(automationCampaign);
    }

    /**
     * Joins the template title and the original title with a colon and space, cutting the result
     * to its first 128 characters; Auto and Invoices give Auto: Invoices.
     */
    private String getTitle(String automationCampaignTitle, String originalCampaignTitle) {
        String result = automationCampaignTitle + ": " + originalCampaignTitle;
        if (result.length() > 128) {
            return result.substring(0, 128);
        }
        return result;
    }

    /**
     * Each campaign with the original's executing type and no id is removed from campaigns, and
     * its uuid is mapped to the original's uuid; the default human or machine task name is mapped
     * to the XML-escaped original title. The original is then put into campaigns under its uuid,
     * so later validation and save see it in place of the placeholders.
     */
    private String replaceEmptyTasks(Campaign originalCampaign, Campaign automationCampaign,
                                            Map<String, Campaign> campaigns) {

        List<String> searchCampaigns = new ArrayList<>();
        List<String> replacementCampaigns = new ArrayList<>();

        // An explicit iterator lets entries be removed while looping over the map.
        for (Iterator<Map.Entry<String, Campaign>> it = campaigns.entrySet().iterator(); it.hasNext(); ) {
            Campaign item = it.next().getValue();
            boolean sameExecutionType = item.getExecutingType() == originalCampaign.getExecutingType();
            if (sameExecutionType && item.getId() == null) {
                searchCampaigns.add(item.getUuid());
                replacementCampaigns.add(originalCampaign.getUuid());
                it.remove();
            }
        }
        String searchName;
        if (originalCampaign.isHuman()) {
            searchName = DefaultTaskName.DEFAULT_HUMAN_TASK_NAME.getName();
        } else {
            searchName = DefaultTaskName.DEFAULT_MACHINE_TASK_NAME.getName();
        }
        searchCampaigns.add(searchName);
        // Escaping keeps a title containing characters such as & or < from breaking the XML.
        replacementCampaigns.add(StringEscapeUtils.escapeXml(originalCampaign.getTitle()));
        campaigns.put(originalCampaign.getUuid(), originalCampaign);
        String compositeStructureXml = automationCampaign.getCompositeStructureXml();
        String[] searches = searchCampaigns.toArray(new String[searchCampaigns.size()]);
        String[] replacements = replacementCampaigns.toArray(new String[replacementCampaigns.size()]);

        // Replaces every occurrence of each search string in one pass, pairing searches and
        // replacements by index; a placeholder uuid u1 becomes the original's uuid wherever it
        // appears.
        return StringUtils.replaceEach(compositeStructureXml, searches, replacements);
    }

    /**
     * The workflow counts as valid only when validation returns no results at all; the draft run
     * is built here only to carry the campaign and DRAFT statuses.
     */
    private boolean validate(Campaign automationCampaign, Map<String, Campaign> campaigns,
                             Map<String, BusinessRule> rules) {
        Run draftRun = new Run();
        draftRun.setCampaign(automationCampaign);
        draftRun.setStatus(RunStatusEnum.DRAFT);
        draftRun.setBusinessProcessStatus(BusinessProcessStatusEnum.DRAFT);
        List<IValidationResult> results = workflowService.validate(draftRun, campaigns, rules);
        return results.isEmpty();
    }

    /**
     * Includes the original campaign, which replaceEmptyTasks added to the map.
     */
    private Set<String> getCampaignUuids(Map<String, Campaign> campaigns) {
        Set<String> uuids = new HashSet<>(campaigns.size());
        for (Campaign campaign : campaigns.values()) {
            uuids.add(campaign.getUuid());
        }
        return uuids;
    }
}
