package com.zallero.requester.model;

import javax.persistence.Entity;

/**
 * An uploaded data file.
 */
@Entity
public class UploadData extends FileBase {

	/**
	 * All mapping and state come from FileBase; this entity adds none.
	 */
	private static final long serialVersionUID = 1L;

}
