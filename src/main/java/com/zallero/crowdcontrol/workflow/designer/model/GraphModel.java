/*
 * Collects workflow designer cells into nine separate groups, one insertion-ordered set per
 * element kind, and exposes them through IGraphModel. Each add method puts a cell into exactly one
 * set, and a cell added to the same set twice is kept once. Nothing stops the same cell from being
 * added to two different sets.
 */
package com.zallero.crowdcontrol.workflow.designer.model;

import com.mxgraph.model.mxCell;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Workflow designer structure split into element groups; filled by WorkflowDesignerUtil.
 */
public class GraphModel implements IGraphModel {

	/**
	 * LinkedHashSet keeps cells in the order they were added, so readers see elements in fill
	 * order.
	 */
	private final Set<mxCell> taskElements = new LinkedHashSet<>();
	private final Set<mxCell> ruleElements = new LinkedHashSet<>();
	private final Set<mxCell> linkElements = new LinkedHashSet<>();
	private final Set<mxCell> outcomeElements = new LinkedHashSet<>();
	private final Set<mxCell> approveAllOutcomeElements = new LinkedHashSet<>();
	private final Set<mxCell> startElements = new LinkedHashSet<>();
	private final Set<mxCell> endElements = new LinkedHashSet<>();
	private final Set<mxCell> subEndElements = new LinkedHashSet<>();
	private final Set<mxCell> businessProcessElements = new LinkedHashSet<>();

	/**
	 * A duplicate is ignored, because the set's add leaves a cell that is already present in
	 * place.
	 */
	public void addTaskElement(mxCell cell) {
		taskElements.add(cell);
	}

	public void addRuleElement(mxCell cell) {
		ruleElements.add(cell);
	}

	public void addLink(mxCell cell) {
		linkElements.add(cell);
	}

	public void addOutcome(mxCell cell) {
		outcomeElements.add(cell);
	}

	public void addApproveAllOutcome(mxCell cell) {
		approveAllOutcomeElements.add(cell);
	}

	public void addStartElement(mxCell cell) {
		startElements.add(cell);
	}

	public void addEndElement(mxCell cell) {
		endElements.add(cell);
	}

	public void addSubEndElement(mxCell cell) {
		subEndElements.add(cell);
	}

	public void addBusinessProcessElement(mxCell cell) {
		businessProcessElements.add(cell);
	}

	@Override
	public Set<mxCell> getTaskElements() {
		// Returns the live set, not a copy, so changes made through a getter alter this model.
		return taskElements;
	}

	@Override
	public Set<mxCell> getRuleElements() {
		return ruleElements;
	}

	@Override
	public Set<mxCell> getLinkElements() {
		return linkElements;
	}

	@Override
	public Set<mxCell> getOutcomeElements() {
		return outcomeElements;
	}

	@Override
	public Set<mxCell> getApproveAllOutcomeElements() {
		return approveAllOutcomeElements;
	}

	@Override
	public Set<mxCell> getStartElements() {
		return startElements;
	}

	@Override
	public Set<mxCell> getEndElements() {
		return endElements;
	}

	@Override
	public Set<mxCell> getSubEndElements() {
		return subEndElements;
	}

	@Override
	public Set<mxCell> getBusinessProcessElements() {
		return businessProcessElements;
	}
}
