/*
 * Persistent link, in the EVENT_OBJECT table, from a tracked event to one object it concerns. The
 * object is named by an id and a type string, not by a foreign key. The event field is the owning
 * side of the event's objects collection.
 */
package com.zallero.requester.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An object (run, campaign, ...) a tracked event concerns.
 */
@Entity
@Table(name = "EVENT_OBJECT")
public class EventObjectEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * A plain number with no foreign key, so nothing in this mapping checks that a matching row
	 * exists; objectType is what tells which kind of object it refers to.
	 */
	@Column(name = "object_id")
	private Long objectId;

	@Column(name = "object_type")
	private String objectType;

	/**
	 * The owning side: its value is what fills event_tracking_id, and it is loaded lazily.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "event_tracking_id")
	private EventEntity event;

	public EventObjectEntity() {
	}

	/**
	 * Leaves event null; EventEntity.setObjects fills it when the object is attached.
	 */
	public EventObjectEntity(Long objectId, String objectType) {
		this.objectId = objectId;
		this.objectType = objectType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public EventEntity getEvent() {
		return event;
	}

	public void setEvent(EventEntity event) {
		this.event = event;
	}
}
