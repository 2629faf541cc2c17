/*
 * JPA entity recording that a task notification went to a worker, identified by a native id
 * string, and when it was sent. The two-argument constructor stamps sentDate with the current time
 * at construction, not at insert.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A task notification sent to a worker.
 */
@Entity
public class SentTaskNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private TaskNotification notification;

	private String workerNativeId;

	/**
	 * Stored as a timestamp. The accessors hand out and keep the same mutable Date object, so
	 * changing it changes this entity.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date sentDate;

	/**
	 * Leaves sentDate null; JPA uses this constructor when loading rows.
	 */
	public SentTaskNotification() {
	}

	public SentTaskNotification(TaskNotification notification, String workerNativeId) {
		this.notification = notification;
		this.workerNativeId = workerNativeId;
		this.sentDate = new Date();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public TaskNotification getNotification() {
		return notification;
	}

	public void setNotification(TaskNotification notification) {
		this.notification = notification;
	}

	public String getWorkerNativeId() {
		return workerNativeId;
	}

	public void setWorkerNativeId(String workerNativeId) {
		this.workerNativeId = workerNativeId;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
}
