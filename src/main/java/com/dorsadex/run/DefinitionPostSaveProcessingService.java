/*
 * Finishes a saved process definition. Using its database id, it links the global variables data
 * store where needed and syncs configuration parameters. It then indexes the definition's step
 * maps and their business rules by uuid. These go to the step service for linking, together with
 * the graph parsed from the composite structure XML. The id must already exist, so this runs only
 * after the save.
 */
package com.dorsadex.run;

import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.service.IWorkflowStepService;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.campaign.ICampaignConfigurationService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefinitionPostSaveProcessingService implements IDefinitionPostSaveProcessingService {

	@Autowired
	private ICampaignConfigurationService configurationService;
	
	@Autowired
	private ICampaignConfigurationParameterService configurationParameterService;
	
	@Autowired
	private IWorkflowStepService workflowStepService;
	
	@Override
	public void performPostSaveProcessing(Campaign savedDefinition) {
		Long persistedId = savedDefinition.getId();
		configurationService.linkToGlobalVariablesDataStoreIfRequired(persistedId);
		configurationParameterService.syncConfigurationParameters(persistedId);
		
		Map<String, CampaignMap> indexedSteps = indexStepsByUuid(savedDefinition);
		Map<String, BusinessRule> indexedRules = indexRulesByUuid(savedDefinition);
		IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(savedDefinition.getCompositeStructureXml());
		workflowStepService.linkCampaignMaps(indexedSteps, indexedRules, graphModel);
	}
	
	/**
	 * Collectors.toMap throws IllegalStateException if two step maps share a uuid.
	 */
	private Map<String, CampaignMap> indexStepsByUuid(
			Campaign persistedProcessCampaign) {
		return persistedProcessCampaign.getCampaignMaps().stream()
				.collect(Collectors.toMap(CampaignMap::getUuid, Function.identity()));
	}
	
	/**
	 * Every step must carry a business rule; steps sharing a rule uuid leave one entry, and the
	 * last put wins.
	 */
	private Map<String, BusinessRule> indexRulesByUuid(Campaign campaign) {
		Map<String, BusinessRule> rules = new HashMap<>();
		for (CampaignMap step : campaign.getCampaignMaps()) {
			rules.put(step.getBusinessRule().getUuid(), step.getBusinessRule());
		}
		return rules;
	}

}
