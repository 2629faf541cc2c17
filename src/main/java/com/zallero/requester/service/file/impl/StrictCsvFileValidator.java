/*
 * Adds stricter header rules that run before the base CsvFileValidator's own header checks.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.requester.service.file.dto.CsvError;
import com.zallero.requester.service.file.dto.CsvValidationResult;
import com.dorsadex.utils.csv.CSVReader;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class StrictCsvFileValidator extends CsvFileValidator {

	private static final int HEADER_LINE_NUMBER = 1;
	private static final int MAX_HEADER_LENGTH = 100;
	private static final String SPACE = " ";
	private static final String DOUBLE_QUOTE = "\"";
	private static final String QUOTE = "'";

	/**
	 * Each non-null header is trimmed and then tested, in order, for a space, a single or double
	 * quote, and more than 100 characters. The first header that fails returns an error naming it.
	 * For example, "first name" gives STRICT_HEADERS, and so does "a'b c", because the space is
	 * tested first. Blank headers do not stop the scan; they yield EMPTY_HEADER_NAME only after
	 * every header passes the other tests. Only when no rule fails does the base check run.
	 */
	@Override
	protected CsvValidationResult validateHeaders(String[] headerLine, CSVReader reader) throws CSVReader.IncorrectLineFormatException, IOException {
		boolean hasEmptyHeaders = false;
		for (int columnIndex = 0; columnIndex < headerLine.length; columnIndex++) {
			String header = headerLine[columnIndex];
			if (header != null) {
				header = header.trim();
				if (header.contains(SPACE)) {
					String[] parameters = new String[] { header };
					return new CsvValidationResult(new CsvError(HEADER_LINE_NUMBER, CsvError.ErrorType.STRICT_HEADERS, parameters));
				} else if (header.contains(DOUBLE_QUOTE) || header.contains(QUOTE)) {
					String[] parameters = new String[] { header };
					return new CsvValidationResult(new CsvError(HEADER_LINE_NUMBER, CsvError.ErrorType.HEADERS_WITH_QUOTES, parameters));
				} else if (header.length() > MAX_HEADER_LENGTH) {
					String[] parameters = new String[] { header };
					return new CsvValidationResult(new CsvError(HEADER_LINE_NUMBER, CsvError.ErrorType.TOO_LONG_HEADER_NAME, parameters));
				} else if (!hasEmptyHeaders && StringUtils.isBlank(header)) {
					hasEmptyHeaders = true;
				}
			}
		}
		if (hasEmptyHeaders) {
			return new CsvValidationResult(new CsvError(HEADER_LINE_NUMBER, CsvError.ErrorType.EMPTY_HEADER_NAME));
		}

		return super.validateHeaders(headerLine, reader);
	}

}
