/*
 * Reports each task cell with no task UUID, or whose UUID maps to no Campaign in the context or to
 * one missing a required field. Human campaigns need a question and all others a machine config,
 * on top of title, UUID, creation date, type, executing type, status and origination. Each failing
 * cell gets one result carrying its id.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class EmptyTaskElementValidator extends GenericValidator {
	private static final String EMPTY_HUMAN_TASK = "The manual task must be defined.";
	private static final String EMPTY_MACHINE_TASK = "The bot task must be defined.";

	@Override
	protected void onValidate(ValidationContext context, List<IValidationResult> result) {
		for (mxCell task : context.getGraphModel().getTaskElements()) {
			String taskUUID = WorkflowDesignerUtil.getTaskUUID(task);
			if (StringUtils.isBlank(taskUUID) || isEmptyTask(context.getTasks().get(taskUUID))) {
				// The message follows the cell's own human-task flag rather than the campaign, so
				// it can be chosen even when no campaign was found.
				result.add(new ValidationResult().addId(task.getId()).setMessage(WorkflowDesignerUtil.isHumanTaskCell(task) ? EMPTY_HUMAN_TASK : EMPTY_MACHINE_TASK));
			}
		}
	}

	private boolean isEmptyTask(Campaign campaign) {
		return campaign == null || isRequiredFieldsEmpty(campaign) || campaign.getUuid() == null || campaign.getTitle() == null || campaign.getCreatioDate() == null || campaign.getType() == null
				|| campaign.getExecutingType() == null || campaign.getStatus() == null || campaign.getOrigination() == null;
	}

	/**
	 * Returns true for a null title; otherwise it checks the question for human campaigns and the
	 * machine config for all others.
	 */
	private boolean isRequiredFieldsEmpty(Campaign campaign) {
		if (campaign.getTitle() == null) {
			return true;
		} else if (campaign.isHuman()) {
			return campaign.getQuestion() == null;
		} else {
			return campaign.getMachineConfig() == null;
		}
	}

	@Override
	public int getOrder() {
		return ValidatorOrder.EMPTY_TASK_ELEMENT_VALIDATOR;
	}

}
