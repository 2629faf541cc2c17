/*
 * Builds the UI tree of business-process and task elements from composite structure XML, in the
 * same way as ElementService, but takes the parsed model from a GraphModelCache and attaches a
 * TaskInfo to each task element. Runs arrive already keyed by campaign-map UUID, and task info is
 * looked up by run id. The walk starts at the first child of the model root and prunes processes
 * that end up with no children.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.task.dto.BPElement;
import com.zallero.crowdcontrol.task.dto.BPInfo;
import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.crowdcontrol.task.dto.TaskElement;
import com.zallero.crowdcontrol.task.dto.TaskInfo;
import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.Run;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MxGraphServiceBP implements IMxGraphServiceBP {

	private static final String ATTRIBUTE_NAME = "name";

	@Override
	public List<IElement> getBPDataForUI(String compositeStructureXml, Map<String, Run> campaignMapUUIDToRun,
									     Map<Long, TaskInfo> taskInfoMap, GraphModelCache cache) {
		List<IElement> result = new ArrayList<>();
		// The parsed model comes from the caller's cache instead of a fresh parse of the XML.
		mxGraphModel graphModel = cache.getGraphModel(compositeStructureXml);
		mxCell defaultParent = (mxCell) graphModel.getRoot();
		mxCell cell = (mxCell) defaultParent.getChildAt(0);
		BPElement element = fillBPDataWithTasks(cell, campaignMapUUIDToRun, taskInfoMap, false);
		if (element == null) {
			return result;
		}
		return element.getChildren();
	}

	/**
	 * With fillAllElements true, a task without a run still gets an element with an empty
	 * TaskInfo. With it false, such tasks are skipped. Nested processes are walked with the flag
	 * set to false.
	 */
	private BPElement fillBPDataWithTasks(mxCell cell, Map<String, Run> campaignMapUUIDToRun,
										  Map<Long, TaskInfo> taskInfoMap, boolean fillAllElements) {
		BPElement bpElement = new BPElement();
		BPInfo bpElementInfo = bpElement.getBPElementInfo();
		List<IElement> childElements = bpElement.getChildren();
		bpElementInfo.setId(cell.getId());
		bpElementInfo.setName(cell.getAttribute(ATTRIBUTE_NAME));
		for (int i = 0; i < cell.getChildCount(); i++) {
			mxCell child = (mxCell) cell.getChildAt(i);
			if (WorkflowDesignerUtil.isTaskCell(child)) {
				String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(child);
				Run run = campaignMapUUIDToRun.get(campaignMapUUID);
				TaskInfo info;
				TaskElement taskElement = new TaskElement();
				if (run != null) {
					// The info is null when taskInfoMap has no entry for the run's id.
					info = taskInfoMap.get(run.getId());
					taskElement.setRun(run);
				} else if (fillAllElements) {
					info = new TaskInfo();
				} else {
					continue;
				}
				taskElement.setCellName(child.getAttribute(ATTRIBUTE_NAME));
				taskElement.setInfo(info);
				childElements.add(taskElement);
			} else if (WorkflowDesignerUtil.isBusinessProcessCell(child)) {
				BPElement innerBP = fillBPDataWithTasks(child, campaignMapUUIDToRun, taskInfoMap, false);
				if (innerBP != null) {
					childElements.add(innerBP);
				}
			}
		}
		// Returning null for a level with no kept children lets the caller drop empty
		// sub-processes.
		if (childElements.isEmpty()) {
			return null;
		}
		return bpElement;
	}
}
