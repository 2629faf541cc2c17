/*
 * Persistent entry recording an experiment id, the group within it, and the time of that entry. It
 * has no link to other entities here, so whatever ties it to a configuration is mapped elsewhere.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An automation experiment a config took part in.
 */
@Entity
public class ExperimentHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the database's identity column assigns it on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String experimentGroup;

	private String experimentId;

	/**
	 * Kept as a timestamp, so the time of day is stored along with the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	/**
	 * Needed by JPA to instantiate rows.
	 */
	public ExperimentHistory() {
	}

	/**
	 * The arguments come in the order date, experiment id, then group, which differs from the
	 * order the fields are declared in; swapping the two strings at a call site compiles without
	 * error.
	 */
	public ExperimentHistory(Date date, String experimentId, String experimentGroup) {
		this.date = date;
		this.experimentId = experimentId;
		this.experimentGroup = experimentGroup;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getExperimentGroup() {
		return experimentGroup;
	}

	public void setExperimentGroup(String experimentGroup) {
		this.experimentGroup = experimentGroup;
	}

	public String getExperimentId() {
		return experimentId;
	}

	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
