/*
 * Replaces chosen task cells of an mxGraph workflow diagram with collapsed business-process cells
 * that hold another diagram, then re-serialises the result. mergeSubProcesses parses the host XML
 * and, inside one beginUpdate/endUpdate pair, turns each matching task cell into a
 * business-process container. The sub-graph's cells get fresh ids and are inserted under that
 * container. The old task's incoming edges are pointed at the sub-start and its outgoing edges
 * leave from the sub-end. The merged XML is then read back to index step UUIDs against task UUIDs
 * and to collect rule UUIDs, all returned together in a SubProcessesMergeResult.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.dto.MergeUnitDTO;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class BPMergeHelper {

	/**
	 * The model is written out and parsed again before indexing, so the index and the rule set
	 * come from the same XML string that is returned.
	 */
	public SubProcessesMergeResult mergeSubProcesses(String originalStructure, Map<String, MergeUnitDTO> mergeUnits) {
		mxGraphModel graphModel = MxGraphUtil.xmlToGraphModel(originalStructure);
		graphModel.beginUpdate();
		mergeCampaigns(graphModel, mergeUnits);
		graphModel.endUpdate();
		String structure = MxGraphUtil.graphModelToXml(graphModel, false);
		mxGraphModel modifiedModel = MxGraphUtil.xmlToGraphModel(structure);
		Map<String, String> stepIndex = indexStepTasks(modifiedModel);
		Set<String> ruleUuids = CampaignUtils.getRuleUUIDsFromStructure(structure);
		return new SubProcessesMergeResult(structure, stepIndex, ruleUuids);
	}

	/**
	 * Maps the campaign-map UUID of every cell that has a non-blank one to that cell's task UUID;
	 * if two cells share a step UUID, the one visited last wins. Converted cells lose their
	 * campaignMapUUID and drop out of the index, while sub-end cells carry a fresh one and appear
	 * in it.
	 */
	private Map<String, String> indexStepTasks(mxGraphModel graphModel) {
		Map<String, String> stepIndex = new HashMap<>();
		for (Object element :graphModel.getCells().values()) {
			mxCell cell = (mxCell) element;
			String stepUuid = WorkflowDesignerUtil.getCampaignMapUUID(cell);

			if (StringUtils.isNotBlank(stepUuid)) {
				String taskUuid = WorkflowDesignerUtil.getTaskUUID(cell);
				stepIndex.put(stepUuid, taskUuid);
			}
		}

		return stepIndex;
	}

	private void mergeCampaigns(mxGraphModel graphModel, Map<String, MergeUnitDTO> mergeUnits) {
		for (Object element : graphModel.getCells().values()) {
			mxCell cell = (mxCell) element;
		      String stepUuid = WorkflowDesignerUtil.getCampaignMapUUID(cell);

		      // Only task cells whose step UUID is a key of mergeUnits are replaced; every other
		      // cell is left as it is.
		      if (WorkflowDesignerUtil.isTaskCell(cell) && mergeUnits.containsKey(stepUuid)) {
		        MergeUnitDTO mergeUnit = mergeUnits.get(stepUuid);
		        mergeCampaign(cell, mergeUnit);
		      }
		}
	}

	/**
	 * Order matters: the cell is converted first, then its edges are collected while they are
	 * still attached to it, and only then is the sub-graph inserted and the edges rewired.
	 */
	private void mergeCampaign( mxCell cell, MergeUnitDTO mergeUnit) {
		changeTaskCellToBusinessProcessCell(cell, mergeUnit.getSubProcessTitle());
		List<mxCell> outcomeEdges = new ArrayList<>();
		List<mxCell> incomeEdges = new ArrayList<>();
		collectTaskEdges(cell, outcomeEdges, incomeEdges);
		mxGraphModel subGraphModel = MxGraphUtil.xmlToGraphModel(mergeUnit.getStructure());
		insertSubGraphModel(mergeUnit, cell, subGraphModel, incomeEdges, outcomeEdges);
	}

	private void insertSubGraphModel(MergeUnitDTO mergeUnit, mxCell cell, mxGraphModel subGraphModel,
			List<mxCell> incomeEdges, List<mxCell> outcomeEdges) {
		for (Object subElement : subGraphModel.getCells().values()) {
			mxCell subCell = (mxCell) subElement;

			// Cells without geometry, such as the model root and layer cells of a standard mxGraph
			// model, are not moved into the host.
			if(subCell.getGeometry() == null) {
				continue;
			}

			// A fresh id is given because the direct insert does not go through the host model,
			// so no id from the sub-graph clashes.
			subCell.setId(UUIDUtils.generateUUID());

			// Cells that sit inside a nested business process of the sub-graph are only tagged and
			// are not inserted directly. They stay under their own parent, which moves as a whole.
			if (WorkflowDesignerUtil.isBusinessProcessCell((mxCell) subCell.getParent())) {
				setAutomatedCampaignAndAutomationUseCase(mergeUnit, subCell);
				continue;
			}

			if (WorkflowDesignerUtil.isStartCell(subCell)) {
				changeStartCellToSubStartCell(subCell);
				addEdgesToSubStartCell(subCell, incomeEdges);
			} else if (WorkflowDesignerUtil.isEndCell(subCell)) {
				changeEndCellToSubEndCell(subCell);
				addEdgesToSubEndCell(outcomeEdges, subCell);
				setAutomatedCampaignAndAutomationUseCase(mergeUnit, subCell);
			} else if (WorkflowDesignerUtil.isTaskCell(subCell)) {
				setAutomatedCampaignAndAutomationUseCase(mergeUnit, subCell);
			}
			// Reparents the sub cell under the converted business-process cell. Edges and other
			// cells that match none of the branches above are inserted too.
			cell.insert(subCell);
		}
	}

	/**
	 * Needs a non-null automation config with an original campaign; the sub cell is stamped with
	 * that campaign's UUID.
	 */
	private void  setAutomatedCampaignAndAutomationUseCase(MergeUnitDTO mergeUnit, mxCell subCell) {
		AutomationConfig automationConfig = mergeUnit.getAutomationConfig();
		WorkflowDesignerUtil.setAutomatedCampaignUUID(subCell, automationConfig.getOriginalCampaign().getUuid());
	}

	private void addEdgesToSubEndCell(List<mxCell> outcomeEdges, mxCell subCell) {
		for (mxCell  outcomeCell : outcomeEdges) {
			outcomeCell.setSource(subCell);
		}
	}

	private void addEdgesToSubStartCell(mxCell subCell, List<mxCell> incomeEdges) {
		for (mxCell  incomeCell : incomeEdges) {
			incomeCell.setTarget(subCell);
		}
	}

	/**
	 * The fresh campaignMapUUID gives the sub-end its own step entry in the index built after the
	 * merge. The cell value must be a DOM Element for the tag rename.
	 */
	private void changeEndCellToSubEndCell(mxCell subCell) {
		subCell.setStyle("sub_end");
		subCell.setAttribute("type", "sub_end");
		subCell.setAttribute("campaignMapUUID",
				UUIDUtils.generateUUID());

		Element subCellValue = (Element) subCell.getValue();
		WorkflowDesignerUtil.changeTagName(subCellValue, "SubEnd");
	}

	private void changeStartCellToSubStartCell(mxCell subCell) {
		subCell.setStyle("sub_start");
		subCell.setAttribute("type", "sub_start");

		Element subCellValue = (Element) subCell.getValue();
		WorkflowDesignerUtil.changeTagName(subCellValue, "SubStart");
	}

	/**
	 * An edge whose source is this cell counts as outgoing, so a self-loop lands in outcomeCells;
	 * every other attached edge counts as incoming.
	 */
	private void collectTaskEdges(mxCell cell, List<mxCell> outcomeCells, List<mxCell> incomeCells) {
		for (int i = 0; i < cell.getEdgeCount(); i ++) {
			mxCell edge = (mxCell) cell.getEdgeAt(i);
			if(edge.getSource().equals(cell)) {
				outcomeCells.add(edge);
			} else {
				incomeCells.add(edge);
			}
		}
	}

	/**
	 * Removing campaignMapUUID and taskUUID means the converted cell no longer counts as a step,
	 * and the cell is collapsed so that its merged content is hidden.
	 */
	private void changeTaskCellToBusinessProcessCell(mxCell cell, String name) {
        cell.setStyle("business_process_cognitive");
        cell.setAttribute("name", name);
        cell.setAttribute("type", "business_process");
        cell.setCollapsed(true);
        Element value = (Element) cell.getValue();
        value.removeAttribute("campaignMapUUID");
        value.removeAttribute("taskUUID");
        value.setAttribute("isCognitive", "true");
        WorkflowDesignerUtil.changeTagName(value, "BusinessProcess");
    }
}
