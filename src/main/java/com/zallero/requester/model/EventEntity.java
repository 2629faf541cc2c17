/*
 * Persistent tracked event, mapped to the EVENT_TRACKING table, holding a level, name, short and
 * full descriptions, JSON data values, an optional hit id and the objects the event concerns. The
 * objects are child rows that point back to the event. setObjects sets that back-reference on each
 * child and keeps one list instance, and cascading makes saving or removing an event do the same
 * to its objects.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.EventTrackingLevelType;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tracked event, with the objects it concerns.
 */
@Entity
@Table(name = "EVENT_TRACKING")
public class EventEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored by constant name, so renaming a constant strands existing rows.
	 */
	@Enumerated(EnumType.STRING)
	private EventTrackingLevelType levelType;

	/**
	 * The child's event field owns the foreign key, and ALL cascades persist, merge, remove,
	 * refresh and detach to each object.
	 */
	@OneToMany(mappedBy = "event", cascade = CascadeType.ALL)
	private List<EventObjectEntity> objects = new ArrayList<>();

	private String jsonDataItemValues;

	/**
	 * A Boolean wrapper, so it can be null as well as true or false, unlike a primitive.
	 */
	private Boolean emailEvent;

	/**
	 * Uses the LONGTEXT column type so long texts are not cut to a default string column length.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String fullDescription;

	private Long hitId;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	private String name;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTime;

	/**
	 * Refills the existing list instead of swapping it, so the persistence provider keeps tracking
	 * the same collection. A null argument simply leaves the event with no objects.
	 */
	public void setObjects(List<EventObjectEntity> objects) {
		this.objects.clear();
		if (objects != null) {
			for (EventObjectEntity object : objects) {
				// Without this back-reference the child's owning side would hold no event, and its
				// event_tracking_id column would not be written.
				object.setEvent(this);
				this.objects.add(object);
			}
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EventTrackingLevelType getLevelType() {
		return levelType;
	}

	public void setLevelType(EventTrackingLevelType levelType) {
		this.levelType = levelType;
	}

	/**
	 * Returns the live list; objects added through it must have setEvent called by the caller,
	 * because only setObjects sets that link.
	 */
	public List<EventObjectEntity> getObjects() {
		return objects;
	}

	public String getJsonDataItemValues() {
		return jsonDataItemValues;
	}

	public void setJsonDataItemValues(String jsonDataItemValues) {
		this.jsonDataItemValues = jsonDataItemValues;
	}

	public Boolean getEmailEvent() {
		return emailEvent;
	}

	public void setEmailEvent(Boolean emailEvent) {
		this.emailEvent = emailEvent;
	}

	public String getFullDescription() {
		return fullDescription;
	}

	public void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}

	public Long getHitId() {
		return hitId;
	}

	public void setHitId(Long hitId) {
		this.hitId = hitId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
}
