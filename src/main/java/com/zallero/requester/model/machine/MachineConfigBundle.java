/*
 * JPA entity with a generated id, a gav string and a timestamp, read and written through getters
 * and setters and printed by toString.
 */
package com.zallero.requester.model.machine;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A library bundle of machine configs, identified by the group:artifact:version of its artifact, and the date it
 * was last imported.
 */
@Entity
public class MachineConfigBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String gav;

	/**
	 * Stored with both date and time; nothing in this class fills it in, so it stays null until
	 * setCreationDate is called.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGav() {
		return gav;
	}

	public void setGav(String gav) {
		this.gav = gav;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public String toString() {
		// Prints the fields directly, for example MachineConfigBundle{id=null, gav='g:a:1',
		// creationDate=null} before saving; the entity has no relations, so this loads nothing
		// lazily.
		return "MachineConfigBundle{id=" + id + ", gav='" + gav + "', creationDate=" + creationDate + "}";
	}
}
