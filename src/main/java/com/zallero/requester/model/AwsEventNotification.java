/*
 * JPA entity storing one reported event: its type, the worker, assignment and hit type ids, the
 * time it happened, and a lazy link to the hit it concerns. It has only getters and setters.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.AwsEventType;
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

/**
 * An event the crowd marketplace reported about an assignment.
 */
@Entity
public class AwsEventNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored as the constant's name, so renaming an AwsEventType constant leaves older rows
	 * unreadable as that type, while reordering constants has no effect on them.
	 */
	@Enumerated(EnumType.STRING)
	private AwsEventType eventType;

	private String workerId;

	private String assignmentId;

	/**
	 * Lazy, so the hit is fetched only when read; the assignment and hit type ids are kept beside
	 * it as plain strings.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit hit;

	@Temporal(TemporalType.TIMESTAMP)
	private Date eventTime;

	private String hitTypeId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AwsEventType getEventType() {
		return eventType;
	}

	public void setEventType(AwsEventType eventType) {
		this.eventType = eventType;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public AwsHit getHit() {
		return hit;
	}

	public void setHit(AwsHit hit) {
		this.hit = hit;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	public String getHitTypeId() {
		return hitTypeId;
	}

	public void setHitTypeId(String hitTypeId) {
		this.hitTypeId = hitTypeId;
	}
}
