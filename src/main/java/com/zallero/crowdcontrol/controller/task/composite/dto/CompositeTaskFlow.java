/*
 * Describes a composite task's flow as steps grouped by an integer level key, and serializes the
 * whole object to JSON with a shared Gson instance.
 */
package com.zallero.crowdcontrol.controller.task.composite.dto;

import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompositeTaskFlow implements Serializable {

	private static final long serialVersionUID = -7100146769713430043L;

	/**
	 * The default LinkedHashMap keeps levels in insertion order, so toJson emits them in that
	 * order. A map passed to setFlowLevels replaces this map and may not keep that order.
	 */
	private Map<Integer, List<FlowStep>> flowLevels = new LinkedHashMap<Integer, List<FlowStep>>();

	public Map<Integer, List<FlowStep>> getFlowLevels() {
		return flowLevels;
	}

	public void setFlowLevels(Map<Integer, List<FlowStep>> flowLevels) {
		this.flowLevels = flowLevels;
	}
	
	public String toJson() {
		return GsonUtils.GSON.toJson(this);
	}
}
