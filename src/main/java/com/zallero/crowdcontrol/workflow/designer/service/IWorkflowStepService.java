/*
 * Contract for linking campaign maps, keyed by string, with business rules looked up by UUID,
 * using a graph model.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;

import java.util.Map;

public interface IWorkflowStepService {

	void linkCampaignMaps(Map<String, CampaignMap> campaignMaps, Map<String, BusinessRule> rulesByUuid,
			IGraphModel graphModel);

}
