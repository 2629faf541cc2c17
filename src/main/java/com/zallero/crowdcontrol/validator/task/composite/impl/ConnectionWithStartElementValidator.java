/*
 * Reports tasks and rules that cannot be reached from the start element by following links
 * forward. The walk starts at the start element and follows only links whose source is the current
 * cell, stepping to each link's target.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ConnectionWithStartElementValidator extends ElementConnectionValidator {
	private static final String RULE_NOT_CONNECTED = "The rule must be connected directly or indirectly to a start element.";
	private static final String TASK_NOT_CONNECTED = "The task must be connected directly or indirectly to a start element.";

	@Override
	protected Set<mxCell> getRootElements(ValidationContext context) {
		return context.getGraphModel().getStartElements();
	}

	@Override
	protected mxCell getNextNode(mxICell link) {
		// Stepping to the target makes the walk follow link direction away from the start element.
		return WorkflowDesignerUtil.getLinkTarget(link);
	}

	@Override
	protected boolean isEdge(mxCell cell, mxICell link) {
		// Compared by reference, so only links that leave this exact cell count; incoming links
		// are ignored.
		return WorkflowDesignerUtil.getLinkSource(link) == cell;
	}

	@Override
	protected String getErrorMessageForRule() {
		return RULE_NOT_CONNECTED;
	}

	@Override
	protected String getErrorMessageForTask() {
		return TASK_NOT_CONNECTED;
	}

	@Override
	public int getOrder() {
		return ValidatorOrder.CONNECTION_WITH_START_ELEMENT_VALIDATOR;
	}

}
