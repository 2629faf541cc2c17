/*
 * Concrete stored data file of a run that adds only a data type on top of the inherited file
 * fields.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.FileDataType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A data file of a run.
 */
@Entity
public class FileEntity extends FileBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in this subclass's own table, joined to the base table by id, and stored by constant
	 * name.
	 */
	@Enumerated(EnumType.STRING)
	private FileDataType fileDataType;

	public FileDataType getFileDataType() {
		return fileDataType;
	}

	public void setFileDataType(FileDataType fileDataType) {
		this.fileDataType = fileDataType;
	}
}
