/*
 * Persistent record of one marketplace assignment of an endpoint task, identified by the
 * marketplace's assignment id and holding a map of document URLs and an expiration time. The task
 * link is lazy, and the map lives in its own collection table.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An assignment of an endpoint task on the crowd marketplace.
 */
@Entity
public class EndpointTaskAssignment implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * An element collection, so the entries are kept in a separate table keyed by this assignment.
	 * The field starts as an empty map, so callers can add entries without a null check unless the
	 * setter was given null.
	 */
	@ElementCollection
	private Map<String, String> documentsUrl = new HashMap<>();

	private String assignmentId;

	@ManyToOne(fetch = FetchType.LAZY)
	private EndpointTask task;

	@Temporal(TemporalType.TIMESTAMP)
	private Date expirationDate;

	/**
	 * The no-argument constructor that JPA needs to create instances when loading rows.
	 */
	public EndpointTaskAssignment() {
	}

	/**
	 * Leaves id null until persisted and leaves expirationDate unset.
	 */
	public EndpointTaskAssignment(EndpointTask task, String assignmentId) {
		this.task = task;
		this.assignmentId = assignmentId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Map<String, String> getDocumentsUrl() {
		return documentsUrl;
	}

	/**
	 * Replaces the map reference itself rather than copying its entries.
	 */
	public void setDocumentsUrl(Map<String, String> documentsUrl) {
		this.documentsUrl = documentsUrl;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public EndpointTask getTask() {
		return task;
	}

	public void setTask(EndpointTask task) {
		this.task = task;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
}
