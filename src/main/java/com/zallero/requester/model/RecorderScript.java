/*
 * Stores one recorded bot script: a generated id, a uuid string, the script text, and the uuid of
 * a machine configuration. The configuration is referenced by a plain string rather than an entity
 * link, so no join or foreign key connects the two.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A recorded bot script.
 */
@Entity
public class RecorderScript implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String uuid;

	/**
	 * LONGTEXT lets the script grow far beyond the default string column length.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String content;

	/**
	 * A plain string, so JPA neither loads the referenced configuration nor checks that it exists.
	 */
	private String machineConfigUuid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMachineConfigUuid() {
		return machineConfigUuid;
	}

	public void setMachineConfigUuid(String machineConfigUuid) {
		this.machineConfigUuid = machineConfigUuid;
	}
}
