package com.dorsadex.utils.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.dorsadex.utils.io.InputStreamReaderImpr;

/**
 * Reads CSV records, quoted values spanning lines included. It keeps the position reached in its
 * source: the bytes read when reading unbuffered from an {@link InputStreamReaderImpr}, else the
 * characters read, counted from the position set.
 */
public class CSVReader implements Closeable {

	public static final char DEFAULT_SEPARATOR = ',';

	public static final char DEFAULT_QUOTE_CHARACTER = '"';

	/** The escape character that means none. */
	public static final char NO_ESCAPE_CHARACTER = '\0';

	/**
	 * A record whose quotes are not balanced or that has text around a quoted value. The record is
	 * consumed, so reading goes on with the next one.
	 */
	public static class IncorrectLineFormatException extends Exception {

		private static final long serialVersionUID = 1L;

		public IncorrectLineFormatException(String message) {
			super(message);
		}
	}

	/**
	 * The reader given, else the positioned reader.
	 */
	private final Reader source;

	private final InputStreamReaderImpr positionedSource;

	private final char separator;

	private final char quoteChar;

	private final char escapeChar;

	private final boolean strictQuotes;

	private boolean useBufferedReader = true;

	private Reader reader;

	private long startPosition;

	/**
	 * Counts every character taken from the source, a line feed swallowed after a carriage return
	 * included.
	 */
	private long charsRead;

	private boolean skipLineFeed;

	/**
	 * Once set, every read returns null without touching the source.
	 */
	private boolean endOfInput;

	public CSVReader(Reader reader) {
		this(reader, null, DEFAULT_SEPARATOR);
	}

	public CSVReader(Reader reader, InputStreamReaderImpr positionedReader, char separator) {
		this(reader, positionedReader, separator, DEFAULT_QUOTE_CHARACTER, NO_ESCAPE_CHARACTER, false);
	}

	/**
	 * @param reader the source, or null when reading from {@code positionedReader}
	 * @param positionedReader the source that counts the bytes read, or null
	 * @param strictQuotes when true a stray quote makes the record an
	 *            {@link IncorrectLineFormatException}; when false it is kept as text
	 */
	public CSVReader(Reader reader, InputStreamReaderImpr positionedReader, char separator, char quoteChar,
			char escapeChar, boolean strictQuotes) {
		// When both are given, records come from reader, while the unbuffered position is still
		// taken from positionedReader.
		this.source = reader != null ? reader : positionedReader;
		this.positionedSource = positionedReader;
		this.separator = separator;
		this.quoteChar = quoteChar;
		this.escapeChar = escapeChar;
		this.strictQuotes = strictQuotes;
	}

	/**
	 * Whether the source is wrapped in a buffer; takes effect only before the first read.
	 */
	public void setUseBufferedReader(boolean useBufferedReader) {
		this.useBufferedReader = useBufferedReader;
	}

	/**
	 * Sets the position the source starts at, for a source that was skipped forward.
	 */
	public void setPosition(long position) {
		this.startPosition = position;
	}

	public Long getPosition() {
		// A buffered reader reads ahead of the records, so only an unbuffered read gives the byte
		// count at the end of the record.
		if (positionedSource != null && !useBufferedReader) {
			return startPosition + positionedSource.getPosition();
		}
		// Characters, not bytes: "é" counts 1 here though UTF-8 writes it in 2 bytes.
		return startPosition + charsRead;
	}

	/**
	 * @return the values of the next record, or null at the end of the input
	 */
	public String[] readNext() throws IOException, IncorrectLineFormatException {
		return readRecord();
	}

	protected final String[] readRecord() throws IOException, IncorrectLineFormatException {
		if (endOfInput) {
			return null;
		}
		int c = nextChar();
		// No record at the end of input: "a\n" gives ["a"] and then null, while "a\n\n" gives
		// ["a"], [""] and then null.
		if (c < 0) {
			endOfInput = true;
			return null;
		}
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean inQuotes = false;
		boolean wasQuoted = false;
		String error = null;
		while (true) {
			// Input ending without a line break still closes the last record. It fails only if a
			// quoted value is still open.
			if (c < 0) {
				if (inQuotes && error == null) {
					error = "Quoted value is not closed";
				}
				endOfInput = true;
				break;
			}
			char ch = (char) c;
			if (inQuotes) {
				// The escape counts only inside quotes and when it differs from the quote
				// character. An escape that is the last character of the input is dropped.
				if (escapeChar != NO_ESCAPE_CHARACTER && ch == escapeChar && escapeChar != quoteChar) {
					int next = nextChar();
					if (next >= 0) {
						value.append((char) next);
					}
				} else if (ch == quoteChar) {
					int next = nextChar();
					// A doubled quote inside quotes is one quote: "a""b" gives a"b.
					if (next == quoteChar) {
						value.append(quoteChar);
					} else {
						inQuotes = false;
						// The character read ahead is handled again, outside quotes, so none is
						// lost.
						c = next;
						continue;
					}
				} else {
					value.append(ch);
				}
			} else if (ch == separator) {
				values.add(value.toString());
				value.setLength(0);
				wasQuoted = false;
			} else if (ch == '\n') {
				break;
			} else if (ch == '\r') {
				// A carriage return ends the record and a following line feed is swallowed on the
				// next read, so CRLF is one break. A lone CR also ends a record.
				skipLineFeed = true;
				break;
			} else if (ch == quoteChar && quoteChar != NO_ESCAPE_CHARACTER) {
				// Quotes open only at the start of a value, and once per value. With strictQuotes
				// false, a"b is kept as a"b.
				if (value.length() == 0 && !wasQuoted) {
					inQuotes = true;
					wasQuoted = true;
				} else if (strictQuotes) {
					// Only the first error is kept. Reading goes on to the end of the record, so
					// the record is consumed before the exception.
					if (error == null) {
						error = "Unexpected quote in value '" + value + "'";
					}
				} else {
					value.append(ch);
				}
			} else if (wasQuoted && strictQuotes) {
				if (error == null) {
					error = "Unexpected text after quoted value '" + value + "'";
				}
				value.append(ch);
			} else {
				value.append(ch);
			}
			c = nextChar();
		}
		// The last value is always added, even when empty: "a," gives ["a", ""], and an empty line
		// gives [""].
		values.add(value.toString());
		if (error != null) {
			throw new IncorrectLineFormatException(error);
		}
		return values.toArray(new String[values.size()]);
	}

	private int nextChar() throws IOException {
		if (reader == null) {
			// Made on the first read, which is why setUseBufferedReader counts only before it. A
			// BufferedReader given is not wrapped twice.
			reader = useBufferedReader && !(source instanceof BufferedReader) ? new BufferedReader(source) : source;
		}
		int c = reader.read();
		if (c >= 0) {
			charsRead++;
		}
		// The flag is checked after the read, so at most one line feed is swallowed.
		if (skipLineFeed) {
			skipLineFeed = false;
			if (c == '\n') {
				return nextChar();
			}
		}
		return c;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
