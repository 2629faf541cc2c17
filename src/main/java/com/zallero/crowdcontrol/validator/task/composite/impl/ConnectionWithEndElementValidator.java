/*
 * Reports tasks and rules that have no path forward to the end element. The walk starts at the end
 * element and goes against link direction: only links that target the current cell are followed,
 * and each step moves to that link's source.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ConnectionWithEndElementValidator extends ElementConnectionValidator {
	private static final String RULE_NOT_CONNECTED = "The rule must be connected directly or indirectly to an end element.";
	private static final String TASK_NOT_CONNECTED = "The task must be connected directly or indirectly to an end element.";

	@Override
	protected Set<mxCell> getRootElements(ValidationContext context) {
		return context.getGraphModel().getEndElements();
	}

	@Override
	protected mxCell getNextNode(mxICell link) {
		// Stepping to the source is what makes the walk run upstream from the end element.
		return WorkflowDesignerUtil.getLinkSource(link);
	}

	@Override
	protected boolean isEdge(mxCell cell, mxICell link) {
		// Compared by reference, so only links whose target is this exact cell count; links
		// leaving the cell are ignored.
		return WorkflowDesignerUtil.getLinkTarget(link) == cell;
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
		return ValidatorOrder.CONNECTION_WITH_END_ELEMENT_VALIDATOR;
	}

}
