package com.zallero.crowdcontrol.task.dto;

/**
 * Business process element of a diagram: its cell id and name.
 */
public class BPInfo extends TaskInfo {

	/**
	 * Change this number whenever the serialized fields change.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
