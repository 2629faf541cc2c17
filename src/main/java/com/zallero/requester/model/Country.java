/*
 * A stored country keyed by a string id that callers assign, with a display name.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A country.
 */
@Entity
public class Country implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No GeneratedValue, so the id must be set before the entity is persisted.
	 */
	@Id
	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
