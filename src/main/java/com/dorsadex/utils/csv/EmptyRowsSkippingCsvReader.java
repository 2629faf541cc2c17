package com.dorsadex.utils.csv;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.lang3.StringUtils;

import com.dorsadex.utils.io.InputStreamReaderImpr;

/**
 * A CSV reader that passes over rows whose values are all blank, counting them.
 */
public class EmptyRowsSkippingCsvReader extends CSVReader {

	private int linesSkipped;

	public EmptyRowsSkippingCsvReader(Reader reader, InputStreamReaderImpr positionedReader, char separator) {
		super(reader, positionedReader, separator);
	}

	public EmptyRowsSkippingCsvReader(Reader reader, InputStreamReaderImpr positionedReader, char separator,
			char quoteChar, char escapeChar, boolean strictQuotes) {
		super(reader, positionedReader, separator, quoteChar, escapeChar, strictQuotes);
	}

	/**
	 * @return the next row with a value, or null at the end of the input
	 */
	@Override
	public String[] readNext() throws IOException, IncorrectLineFormatException {
		// Reset, so the count covers this call only.
		linesSkipped = 0;
		String[] row = readRecord();
		// Rows like ",," (["", "", ""]) or "  " are passed over. An exception from a later row
		// leaves the count of rows skipped before it.
		while (row != null && isEmpty(row)) {
			linesSkipped++;
			row = readRecord();
		}
		return row;
	}

	/**
	 * @return the next row, empty or not
	 */
	public String[] readNextWithoutSkip() throws IOException, IncorrectLineFormatException {
		// An empty line comes back as [""].
		linesSkipped = 0;
		return readRecord();
	}

	/**
	 * @return the empty rows passed over by the last read
	 */
	public int getLinesSkipped() {
		return linesSkipped;
	}

	private static boolean isEmpty(String[] row) {
		for (String value : row) {
			if (StringUtils.isNotBlank(value)) {
				return false;
			}
		}
		return true;
	}
}
