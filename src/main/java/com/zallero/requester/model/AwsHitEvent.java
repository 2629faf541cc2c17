/*
 * Stores one event of a hit as a JPA entity: its type, when it happened, the worker id and a
 * lazily loaded link to the hit.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.AwsHitEventType;
import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An event of a hit.
 */
@Entity
public class AwsHitEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored by constant name, so renaming a constant stops it matching rows already saved.
	 */
	@Enumerated(EnumType.STRING)
	private AwsHitEventType eventType;

	/**
	 * Kept with both date and time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date eventTime;

	private String workerId;

	/**
	 * Owning side of the link; the hit is fetched only when accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit hit;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AwsHitEventType getEventType() {
		return eventType;
	}

	public void setEventType(AwsHitEventType eventType) {
		this.eventType = eventType;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	/**
	 * XmlTransient keeps the hit out of the event's XML binding.
	 */
	@XmlTransient
	public AwsHit getHit() {
		return hit;
	}

	public void setHit(AwsHit hit) {
		this.hit = hit;
	}
}
