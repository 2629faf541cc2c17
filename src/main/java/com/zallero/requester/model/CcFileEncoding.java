/*
 * One stored file encoding name with a flag that says whether it is in use; the id is generated by
 * the database.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A file encoding offered for uploads.
 */
@Entity
public class CcFileEncoding implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String encodingValue;

	/**
	 * Primitive boolean, so a new instance starts as not in use until set.
	 */
	private boolean inUse;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEncodingValue() {
		return encodingValue;
	}

	public void setEncodingValue(String encodingValue) {
		this.encodingValue = encodingValue;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
}
