/*
 * Reports an error when the graph of a started run no longer holds one of its active steps, or
 * holds it bound to a different task. It maps each task cell's campaign-map UUID to its task UUID,
 * collects the campaign-map UUIDs of end and sub-end cells to ignore, then checks every active
 * step run under the root run against both.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.run.impl.RunService;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.zallero.dorsadex.utils.RunUtils;
import com.mxgraph.model.mxCell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveStepValidator extends GenericValidator {
	/**
	 * Added once, with no cell ids, however many active steps are missing.
	 */
	public static final String ACTIVE_STEP_DELETED = "You cannot delete active steps.";
	
	@Autowired
	private RunService runService;

	@Override
	protected void onValidate(ValidationContext context, List<IValidationResult> result) {
		Run run = context.getRun();
		// Only started runs are checked; for any other run this validator adds nothing.
		if (RunUtils.isStarted(run)) {
			IGraphModel graphModel = context.getGraphModel();
			Map<String, String> stepUUIDs = getActualStepUUIDs(graphModel);
			Set<String> skipCampaignMapUUIDs = getCampaignMapUUIDsToSkip(graphModel);
			if (isActiveStepDeleted(run, stepUUIDs, skipCampaignMapUUIDs)) {
				result.add(new ValidationResult().setMessage(ACTIVE_STEP_DELETED));
			}
		}
	}

	/**
	 * End and sub-end cells have no task, so without this set their active step runs would always
	 * look deleted.
	 */
	private Set<String> getCampaignMapUUIDsToSkip(IGraphModel graphModel) {
		Set<String> skipCampaignMapsUUIDs = new HashSet<String>();
		for (mxCell end : graphModel.getEndElements()) {
			skipCampaignMapsUUIDs.add(WorkflowDesignerUtil.getCampaignMapUUID(end));
		}
		for (mxCell subEnd : graphModel.getSubEndElements()) {
			skipCampaignMapsUUIDs.add(WorkflowDesignerUtil.getCampaignMapUUID(subEnd));
		}
		return skipCampaignMapsUUIDs;
	}

	/**
	 * Returns true at the first active step run whose campaign map is neither skipped nor present
	 * in stepUUIDs with its campaign's UUID. Example: active step m1 on campaign c1 with graph
	 * entry m1 to c2 gives true; m1 to c1 gives false.
	 */
	private boolean isActiveStepDeleted(Run run, Map<String, String> stepUUIDs, Set<String> skipCampaignMapUUIDs) {
		List<Run> runs = runService.findActiveRunsByRootRunUUID(run.getUuid());
		for (Run stepRun : runs) {
			CampaignMap step = stepRun.getCampaignMap();
			String stepUuid = step.getUuid();
			if (!skipCampaignMapUUIDs.contains(stepUuid) && !(stepUUIDs.containsKey(stepUuid) && stepUUIDs.get(stepUuid).equals(step.getCampaign().getUuid()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keyed by campaign-map UUID; if two task cells share one, the later cell's task UUID
	 * overwrites the earlier.
	 */
	private Map<String, String> getActualStepUUIDs(IGraphModel graphModel) {
		Map<String, String> stepUUIDs = new HashMap<String, String>();
		for (mxCell task : graphModel.getTaskElements()) {
			stepUUIDs.put(WorkflowDesignerUtil.getCampaignMapUUID(task), WorkflowDesignerUtil.getTaskUUID(task));
		}
		return stepUUIDs;
	}

	@Override
	public int getOrder() {
		return ValidatorOrder.ACTIVE_STEP_VALIDATOR;
	}

}
