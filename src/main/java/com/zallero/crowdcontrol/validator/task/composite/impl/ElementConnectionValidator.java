/*
 * Template for the reachability checks: a subclass names the root cells and the link direction,
 * and this class walks the graph from one root, then reports each rule and each task cell whose id
 * was never reached. The walk is a recursive depth-first search keyed by cell id, with isEdge
 * deciding which links to follow and getNextNode which end of a link to step to.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ElementConnectionValidator extends GenericValidator {

	@Override
	protected void onValidate(ValidationContext context, List<IValidationResult> result) {
		Set<mxCell> rootElements = getRootElements(context);
		// With no root cell nothing is reported by this validator.
		if (!rootElements.isEmpty()) {
			// Only the first root the set's iterator yields is walked; cells reachable only from
			// another root count as unconnected.
			mxCell root = rootElements.iterator().next();
			Set<String> traversedCellIds = getElementIdsConnectedToRoot(root);
			validateRules(context, result, traversedCellIds);
			validateTasks(context, result, traversedCellIds);
		}
	}

	private Set<String> getElementIdsConnectedToRoot(mxCell rootElement) {
		Set<String> traversedCellIds = new HashSet<String>();
		// Marking the root first stops a link that loops back to it from walking it again.
		traversedCellIds.add(rootElement.getId());
		findConnectedElements(rootElement, traversedCellIds);
		return traversedCellIds;
	}

	private void findConnectedElements(mxCell cell, Set<String> traversedCellIds) {
		for (int linkIndex = 0; linkIndex < cell.getEdgeCount(); linkIndex++) {
			mxICell link = cell.getEdgeAt(linkIndex);
			mxCell nextNode = getNextNode(link);
			// Links with no cell at the chosen end, or that run the other way, are skipped.
			if (nextNode != null && isEdge(cell, link)) {
				// Set.add returns false for an id already seen, which ends recursion on cycles, so
				// each cell is expanded once. Example: links S to T1, T1 to R1 and R1 to T1 from
				// root S visit S, T1 and R1, and the link back to T1 stops there.
				if (traversedCellIds.add(nextNode.getId())) {
					findConnectedElements(nextNode, traversedCellIds);
				}
			}
		}
	}

	/**
	 * Adds one result per unreached rule, carrying that rule's cell id; validateTasks does the
	 * same for task cells.
	 */
	private void validateRules(ValidationContext context, Collection<IValidationResult> result, Collection<String> traversedCellIds) {
		for (mxCell rule : context.getGraphModel().getRuleElements()) {
			if (!traversedCellIds.contains(rule.getId())) {
				result.add(new ValidationResult().addId(rule.getId()).setMessage(getErrorMessageForRule()));
			}
		}
	}

	private void validateTasks(ValidationContext context, Collection<IValidationResult> result, Collection<String> traversedCellIds) {
		for (mxCell task : context.getGraphModel().getTaskElements()) {
			if (!traversedCellIds.contains(task.getId())) {
				result.add(new ValidationResult().addId(task.getId()).setMessage(getErrorMessageForTask()));
			}
		}
	}

	protected abstract Set<mxCell> getRootElements(ValidationContext context);

	/**
	 * Returns the cell at the far end of a link, or null, which findConnectedElements skips.
	 */
	protected abstract mxCell getNextNode(mxICell link);

	/**
	 * True when the link leaves cell in the walk's direction; only such links are followed.
	 */
	protected abstract boolean isEdge(mxCell cell, mxICell link);

	protected abstract String getErrorMessageForRule();

	protected abstract String getErrorMessageForTask();

}
