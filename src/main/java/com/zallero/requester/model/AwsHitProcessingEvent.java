/*
 * Stores one processing event as a JPA entity, with its type, a processing count and a run uuid
 * kept as plain text; none of its fields links it to a hit.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.AwsHitProcessingEventType;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A processing event of a hit.
 */
@Entity
public class AwsHitProcessingEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Saved by constant name, not by ordinal, so reordering constants leaves stored rows valid.
	 */
	@Enumerated(EnumType.STRING)
	private AwsHitProcessingEventType type;

	/**
	 * Boxed, so it stays null when no count was set.
	 */
	private Integer processingCount;

	private String runUUID;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AwsHitProcessingEventType getType() {
		return type;
	}

	public void setType(AwsHitProcessingEventType type) {
		this.type = type;
	}

	public Integer getProcessingCount() {
		return processingCount;
	}

	public void setProcessingCount(Integer processingCount) {
		this.processingCount = processingCount;
	}

	public String getRunUUID() {
		return runUUID;
	}

	public void setRunUUID(String runUUID) {
		this.runUUID = runUUID;
	}
}
