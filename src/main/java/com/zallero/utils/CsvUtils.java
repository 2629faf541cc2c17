package com.zallero.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writing CSV content (comma separated, UTF-8, CRLF line ends).
 */
public final class CsvUtils {

	private static final Logger logger = LoggerFactory.getLogger(CsvUtils.class);

	private static final char SEPARATOR = ',';

	private static final char QUOTE = '"';

	private static final String LINE_END = "\r\n";

	/** Leading characters that make a spreadsheet read a cell as a formula. */
	private static final String FORMULA_START = "=+-@\t\r";

	private CsvUtils() {
	}

	/**
	 * Guards values against being run as spreadsheet formulas: a value starting with a formula
	 * character gets a leading apostrophe.
	 */
	public static String[] escapeLineValues(String[] values) {
		if (values == null) {
			return null;
		}
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			// A leading apostrophe makes a spreadsheet show the value as text, e.g. "=SUM(A1)"
			// becomes "'=SUM(A1)". Null and empty values stay as they are. The input array is not
			// changed.
			escaped[i] = value != null && !value.isEmpty() && FORMULA_START.indexOf(value.charAt(0)) >= 0
					? "'" + value
					: value;
		}
		return escaped;
	}

	/**
	 * Writes the header row and the rows to the file, every value quoted.
	 */
	public static void writeFile(File file, String[] headers, List<String[]> data) {
		// An existing file is overwritten.
		try (OutputStream out = new FileOutputStream(file)) {
			write(out, headers, data, true);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file, e);
		}
	}

	/**
	 * @param quoteAll whether every value is quoted; when false only values holding a separator,
	 *            quote or line break are
	 */
	public static byte[] writeToByteArray(String[] headers, List<String[]> data, boolean quoteAll) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			write(out, headers, data, quoteAll);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static void logHeapUsage(String label) {
		if (logger.isDebugEnabled()) {
			Runtime runtime = Runtime.getRuntime();
			long used = runtime.totalMemory() - runtime.freeMemory();
			logger.debug("Heap usage [{}]: used {}, total {}, max {}", label, FileUtils.byteCountToDisplaySize(used),
					FileUtils.byteCountToDisplaySize(runtime.totalMemory()),
					FileUtils.byteCountToDisplaySize(runtime.maxMemory()));
		}
	}

	private static void write(OutputStream out, String[] headers, List<String[]> data, boolean quoteAll)
			throws IOException {
		// The writer is flushed but not closed, since closing it would close the caller's stream.
		// writeFile closes the stream itself.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		if (headers != null) {
			writeLine(writer, headers, quoteAll);
		}
		if (data != null) {
			for (String[] row : data) {
				writeLine(writer, row, quoteAll);
			}
		}
		// The flush is needed because OutputStreamWriter buffers, and without it bytes can be
		// missing from the stream.
		writer.flush();
	}

	private static void writeLine(Writer writer, String[] values, boolean quoteAll) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(SEPARATOR);
			}
			// A null value is written as an empty field, the same as "".
			String value = values[i] == null ? "" : values[i];
			boolean quote = quoteAll || value.indexOf(SEPARATOR) >= 0 || value.indexOf(QUOTE) >= 0
					|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
			if (quote) {
				writer.write(QUOTE);
				// Quotes inside a quoted value are doubled, e.g. a"b becomes "a""b".
				writer.write(value.replace("\"", "\"\""));
				writer.write(QUOTE);
			} else {
				writer.write(value);
			}
		}
		writer.write(LINE_END);
	}
}
