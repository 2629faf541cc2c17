/*
 * Turns the outcome links of a designer graph into saved step links between campaign maps.
 * linkCampaignMaps walks each outcome element, resolves the map at the link's target through
 * findCampaignMapUUID, and either marks that map as the first step or saves it and connects it to
 * the maps feeding the link's source. Each connection is built by createCompositeStepLink, saved,
 * then attached to both maps, which must be present in the supplied map keyed by campaign map
 * UUID.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.objective.impl.RuleUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICompositeStepLinkService;
import com.zallero.utils.UUIDUtils;
import com.mxgraph.model.mxCell;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation for {@link IWorkflowStepService}.
 *
 */
@Service
public class WorkflowStepService implements IWorkflowStepService {

	/**
	 * Step index given to the map reached directly from the start cell.
	 */
	private static final int FIRST_STEP_INDEX = 1;

	@Autowired
	private ICampaignService campaignService;
	@Autowired
	private ICompositeStepLinkService compositeStepLinkService;
	@Autowired
	private ICampaignMapService campaignMapService;

	@Override
	public void linkCampaignMaps(Map<String, CampaignMap> campaignMaps,
			Map<String, BusinessRule> rules, IGraphModel graphModel) {

		for (mxCell link : graphModel.getOutcomeElements()) {
			mxCell linkSource = WorkflowDesignerUtil.getLinkSource(link);
			mxCell linkTarget = WorkflowDesignerUtil.getLinkTarget(link);
			// Edges missing either end are ignored.
			if (linkSource == null || linkTarget == null) {
				continue;
			}

			String campaignMapUUID = findCampaignMapUUID(linkTarget);
			// A link leaving the start cell only marks its target as the first step; no
			// CompositeStepLink is created for it.
			if (WorkflowDesignerUtil.isStartCell(linkSource)) {
				CampaignMap campaignMap = campaignMaps.get(campaignMapUUID);
				if (campaignMap != null) {
					campaignMap.setStepPosition(StepPositionEnum.START);
					campaignMap.setStepIndex(FIRST_STEP_INDEX);
				}
				continue;
			}

			CampaignMap toStep = campaignMaps.get(campaignMapUUID);
			if (toStep == null) {
				continue;
			}
			campaignMapService.saveOrUpdate(toStep);

			// A task or sub_end source yields its own map UUID; any other source, such as a rule,
			// yields the maps of the cells linking into it, so a rule fed by two tasks produces
			// two links.
			for (String fromCampaignMapUUID : WorkflowDesignerUtil
					.getFromCampaignMapUUIDs(linkSource)) {
				BusinessRule rule = rules.get(WorkflowDesignerUtil
						.getRuleUUID(linkSource));
				CompositeStepLink compositeStepLink = createCompositeStepLink(
						link, rule);
				compositeStepLink.setToStep(toStep);

				CampaignMap fromStep = campaignMaps.get(fromCampaignMapUUID);
				// A missing source map skips this connection without saving it.
				if (fromStep == null) {
					continue;
				}
				campaignMapService.saveOrUpdate(fromStep);

				compositeStepLink.setFromStep(fromStep);

				CompositeStepLink savedCompositeStepLink = compositeStepLinkService
						.save(compositeStepLink);
				// The saved instance returned by the service is the one attached to both ends.
				toStep.getIncomeLinks().add(savedCompositeStepLink);
				fromStep.getOutcomeLinks().add(savedCompositeStepLink);
			}
		}
	}

	/**
	 * A sub_start target has no map of its own, so the map of the task it leads to, following
	 * nested sub_start cells, is used.
	 */
	private String findCampaignMapUUID(mxCell linkTarget) {
		if (WorkflowDesignerUtil.isSubStartCell(linkTarget)) {
			mxCell task = WorkflowDesignerUtil.getTaskForStart(linkTarget);
			return WorkflowDesignerUtil.getCampaignMapUUID(task);
		} else {
			return WorkflowDesignerUtil.getCampaignMapUUID(linkTarget);
		}
	}

	private CompositeStepLink createCompositeStepLink(mxCell link,
			BusinessRule rule) {
		CompositeStepLink compositeStepLink = new CompositeStepLink();
		compositeStepLink.setUuid(UUIDUtils.generateUUID());
		compositeStepLink
				.setOutcomeId(WorkflowDesignerUtil.getOutcomeId(link));
		// An unconditional link starts as default, but it is cleared below when the rule content
		// names its outcome id; for example, unconditional outcome X with X listed in the rule
		// content gives false.
		compositeStepLink.setDefaultOutcome(WorkflowDesignerUtil
				.isDefaultOutcome(link));
		if ((rule != null)
				&& (rule.getContent() != null)
				&& RuleUtils
						.getOutcomesFromContent(rule.getContent())
						.contains(
								compositeStepLink.getOutcomeId())) {
			compositeStepLink.setDefaultOutcome(false);
		}
		return compositeStepLink;
	}

}
