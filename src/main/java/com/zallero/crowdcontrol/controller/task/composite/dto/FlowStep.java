/*
 * Serializable bean for one step of a flow, holding its position, title, state, progress and the
 * license, driver and use case ids tied to it; it only stores values and checks none of them.
 */
package com.zallero.crowdcontrol.controller.task.composite.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One step of a business process flow as shown by level.
 */
public class FlowStep implements Serializable {

	/**
	 * Fixed serialization version; changing it makes instances serialized under the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String uuid;
	private Integer level;
	private String title;
	private boolean active;
	/**
	 * Not clamped to any range; as a primitive it reads 0 until set, while level and usecaseId
	 * read null.
	 */
	private int progressPercent;
	/**
	 * Both id lists are kept by reference and start as null, not empty.
	 */
	private List<String> licenseUUIDs;
	private List<String> driverIds;
	private boolean machine;
	private Long usecaseId;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	public void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	public List<String> getLicenseUUIDs() {
		return licenseUUIDs;
	}

	public void setLicenseUUIDs(List<String> licenseUUIDs) {
		this.licenseUUIDs = licenseUUIDs;
	}

	public List<String> getDriverIds() {
		return driverIds;
	}

	public void setDriverIds(List<String> driverIds) {
		this.driverIds = driverIds;
	}

	public boolean isMachine() {
		return machine;
	}

	public void setMachine(boolean machine) {
		this.machine = machine;
	}

	public Long getUsecaseId() {
		return usecaseId;
	}

	public void setUsecaseId(Long usecaseId) {
		this.usecaseId = usecaseId;
	}
}
