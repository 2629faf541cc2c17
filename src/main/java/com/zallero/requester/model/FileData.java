package com.zallero.requester.model;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.zallero.requester.model.enums.FileSeparatorEnum;

/**
 * An uploaded data file kept in a local temporary file until it is stored.
 */
public class FileData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;

	private String originalName;

	private String encoding;

	private FileSeparatorEnum separator;

	private int recordCount;

	public FileData() {
	}

	public FileData(String path, String originalName) {
		this.path = path;
		this.originalName = originalName;
	}

	/**
	 * The copy points at the same temporary file, so clearing either one deletes the file the
	 * other still names.
	 */
	public FileData(FileData data) {
		this.path = data.path;
		this.originalName = data.originalName;
		this.encoding = data.encoding;
		this.separator = data.separator;
		this.recordCount = data.recordCount;
	}

	/**
	 * Removes the temporary file.
	 */
	public void clear() throws IOException {
		clear(true);
	}

	/**
	 * Removes the temporary file when asked to; the data forgets its path either way only when the
	 * file is removed.
	 */
	public void clear(boolean removeFile) throws IOException {
		// With removeFile false nothing happens and the path stays. A file already gone is not an
		// error; if deletion throws, the path is kept so the call can be repeated.
		if (removeFile && path != null) {
			Files.deleteIfExists(Paths.get(path));
			path = null;
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public FileSeparatorEnum getSeparator() {
		return separator;
	}

	public void setSeparator(FileSeparatorEnum separator) {
		this.separator = separator;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
}
