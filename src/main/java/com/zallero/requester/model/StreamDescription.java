/*
 * JPA entity describing how the tasks of one object, referenced by uuid, are released: the
 * interval kind and value, an open, paused or closed status, a priority and an open time. An
 * optimistic-lock version guards concurrent updates. clone builds an unsaved copy that carries the
 * settings but not the identity.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Version;

/**
 * How the tasks of a run are streamed to the crowd.
 */
@Entity
public class StreamDescription implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String objectUUID;

	/**
	 * Stored by constant name, so renaming a TimeInterval or StreamStatus constant breaks rows
	 * already saved.
	 */
	@Enumerated(EnumType.STRING)
	private TimeInterval timeIntervalType;

	private Long timeIntervalValue;

	@Enumerated(EnumType.STRING)
	private StreamStatus status;

	/**
	 * Maintained by JPA for optimistic locking. There is no setter, and clone leaves it null, so a
	 * copy starts as a new row.
	 */
	@Version
	private Long version;

	/**
	 * Primitive fields default to 0 when never set, unlike the nullable interval value.
	 */
	private long priority;

	private long openTime;

	/**
	 * How tasks of a run are streamed to the crowd.
	 */
	public enum TimeInterval {
		Immediately, PermanentOpenTask, Hour, Day
	}

	/**
	 * How a streaming value is measured.
	 */
	public enum ValueType {
		Tasks, Percents
	}

	public enum StreamStatus {
		OPEN, PAUSED, CLOSED
	}

	/**
	 * The number of tasks to submit in one pass of a throughput limited stream.
	 */
	public long getNextThroughputStep() {
		// A null interval value gives 0, meaning nothing to submit; a value of 50 gives 50.
		return timeIntervalValue == null ? 0L : timeIntervalValue;
	}

	/**
	 * A new, unsaved copy of this stream.
	 */
	@Override
	public StreamDescription clone() {
		// Copies every field except id and version and does not call Object.clone. Persisting the
		// copy therefore inserts a new row instead of updating this one.
		StreamDescription copy = new StreamDescription();
		copy.setObjectUUID(objectUUID);
		copy.setTimeIntervalType(timeIntervalType);
		copy.setTimeIntervalValue(timeIntervalValue);
		copy.setStatus(status);
		copy.setPriority(priority);
		copy.setOpenTime(openTime);
		return copy;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getObjectUUID() {
		return objectUUID;
	}

	public void setObjectUUID(String objectUUID) {
		this.objectUUID = objectUUID;
	}

	public TimeInterval getTimeIntervalType() {
		return timeIntervalType;
	}

	public void setTimeIntervalType(TimeInterval timeIntervalType) {
		this.timeIntervalType = timeIntervalType;
	}

	public Long getTimeIntervalValue() {
		return timeIntervalValue;
	}

	public void setTimeIntervalValue(Long timeIntervalValue) {
		this.timeIntervalValue = timeIntervalValue;
	}

	public StreamStatus getStatus() {
		return status;
	}

	public void setStatus(StreamStatus status) {
		this.status = status;
	}

	public Long getVersion() {
		return version;
	}

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public long getOpenTime() {
		return openTime;
	}

	public void setOpenTime(long openTime) {
		this.openTime = openTime;
	}
}
