/*
 * JPA entity for a notification shown to a user: the reason type, the id of its source, a
 * parameter string and whether the user has closed it. The source is kept as a bare id, not a
 * mapped relation, so loading a notification never loads its source.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.notification.NotificationType;
import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A notification shown to a user.
 */
@Entity
public class UserNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Primitive, so a new notification starts as not closed.
	 */
	private boolean closed;

	private Long sourceId;

	/**
	 * Stored by constant name; renaming a NotificationType constant breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private NotificationType reason;

	/**
	 * LONGTEXT is a MySQL column type, so the parameter text is not held to a short VARCHAR
	 * length.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String params;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public NotificationType getReason() {
		return reason;
	}

	public void setReason(NotificationType reason) {
		this.reason = reason;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
