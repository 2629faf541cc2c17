package com.zallero.crowdcontrol.workflow.designer.model;

import com.mxgraph.model.mxCell;

import java.util.Set;

/**
 * Cells of a workflow designer structure, grouped by element kind.
 */
public interface IGraphModel {

	/**
	 * There are no add methods here: sets are filled through GraphModel, and readers only see
	 * these views.
	 */
	Set<mxCell> getTaskElements();

	Set<mxCell> getRuleElements();

	Set<mxCell> getLinkElements();

	Set<mxCell> getOutcomeElements();

	Set<mxCell> getApproveAllOutcomeElements();

	Set<mxCell> getStartElements();

	Set<mxCell> getEndElements();

	Set<mxCell> getSubEndElements();

	Set<mxCell> getBusinessProcessElements();
}
