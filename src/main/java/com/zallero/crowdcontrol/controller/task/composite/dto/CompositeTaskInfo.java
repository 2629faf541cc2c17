/*
 * Serializable container that groups the data about one composite task. It holds the aggregated
 * summary, the flow, per-task info keyed by a Long id, and a list of IElement items. It also
 * exposes the flow as a JSON string for callers that need text rather than an object.
 */
package com.zallero.crowdcontrol.controller.task.composite.dto;

import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.crowdcontrol.task.dto.TaskInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CompositeTaskInfo implements Serializable{
	
	private static final long serialVersionUID = -3832134131725831171L;
	
	private AggregatedCompositeInfo aggregatedCompositeInfo;
	private CompositeTaskFlow compositeTaskFlow;
	private Map<Long, TaskInfo> taskInfoMap;
	private List<IElement> bpData;
	public AggregatedCompositeInfo getAggregatedCompositeInfo() {
		return aggregatedCompositeInfo;
	}
	
	/**
	 * Returns null instead of throwing when no flow has been set; otherwise it delegates to
	 * CompositeTaskFlow.toJson.
	 */
	public String getCompositeTaskFlowJson() {
		String result = null;
		
		if (compositeTaskFlow != null) {
			result = compositeTaskFlow.toJson();
		}
		
		return result;
	}
	
	public void setAggregatedCompositeInfo(AggregatedCompositeInfo aggregatedCompositeInfo) {
		this.aggregatedCompositeInfo = aggregatedCompositeInfo;
	}
	public CompositeTaskFlow getCompositeTaskFlow() {
		return compositeTaskFlow;
	}
	public void setCompositeTaskFlow(CompositeTaskFlow compositeTaskFlow) {
		this.compositeTaskFlow = compositeTaskFlow;
	}
	public Map<Long, TaskInfo> getTaskInfoMap() {
		return taskInfoMap;
	}
	public void setTaskInfoMap(Map<Long, TaskInfo> taskInfoMap) {
		this.taskInfoMap = taskInfoMap;
	}
	public List<IElement> getBpData() {
		return bpData;
	}
	public void setBpData(List<IElement> bpData) {
		this.bpData = bpData;
	}
}
