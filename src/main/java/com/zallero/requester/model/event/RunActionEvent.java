/*
 * JPA entity written through its three-argument constructor, with the run referenced by plain id
 * and the action stored by name.
 */
package com.zallero.requester.model.event;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One entry of the log of actions taken on runs: which run, what was done, by whom and when.
 */
@Entity
public class RunActionEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * A plain id rather than a mapped relation, so reading an entry never loads the run.
	 */
	private Long runId;

	/**
	 * Stored as the constant's name, so renaming RunAction constants breaks reading old rows.
	 */
	@Enumerated(EnumType.STRING)
	private RunAction action;

	private String username;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	/**
	 * JPA needs it to load rows; it leaves creationDate null.
	 */
	public RunActionEvent() {
	}

	/**
	 * Stamps creationDate with the current time at construction, not at persist, so any delay
	 * before saving shows in the stored time.
	 */
	public RunActionEvent(Long runId, RunAction action, String username) {
		this.runId = runId;
		this.action = action;
		this.username = username;
		this.creationDate = new Date();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
