package com.zallero.requester.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A CSV source to parse: the stream of its content with the file name, encoding and separator it is
 * read with.
 */
public class ParsingCVSFileSource {

	/**
	 * Passed through as given; this class never reads, resets or closes the stream.
	 */
	private final InputStream inputStream;

	private final String fileName;

	private final String encoding;

	private final String separator;

	private final boolean skipLines;

	public ParsingCVSFileSource(InputStream inputStream, String fileName, String encoding, String separator,
			boolean skipLines) {
		this.inputStream = inputStream;
		this.fileName = fileName;
		this.encoding = encoding;
		this.separator = separator;
		this.skipLines = skipLines;
	}

	/**
	 * The stored content of a file entity.
	 */
	public ParsingCVSFileSource(FileBase file, String separator, boolean skipLines) {
		// A file with no data store, or a store with no value, gives an empty stream rather than
		// null, so the parser sees zero bytes.
		this(new ByteArrayInputStream(file.getDataStore() == null || file.getDataStore().getValue() == null ? new byte[0]
				: file.getDataStore().getValue()), file.getName(), file.getFileEncoding(), separator, skipLines);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getSeparator() {
		return separator;
	}

	public boolean isSkipLines() {
		return skipLines;
	}
}
