/*
 * Contract for building the UI element tree from structure XML, with runs keyed by campaign-map
 * UUID, task info keyed by run id, and a cache that supplies the parsed graph model.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.crowdcontrol.task.dto.TaskInfo;
import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.requester.model.Run;

import java.util.List;
import java.util.Map;

public interface IMxGraphServiceBP {
	List<IElement> getBPDataForUI(String compositeStructureXml, Map<String, Run> campaignMapUUIDToRun,
			Map<Long, TaskInfo> taskInfoMap, GraphModelCache cache);
}
