/*
 * Validates an uploaded CSV in two passes over separate copies of the same input. The header pass
 * reads the first row with a CSV reader that skips empty rows. It checks for an empty file,
 * duplicate headers, blank header columns that hold data, and reserved column names. Only if the
 * header pass is valid does the content pass hand the whole input to the native content converter.
 * Fatal problems become a CsvValidationResult with a single CsvError and a line number, empty
 * lines and reserved names travel as warnings, and converter exceptions are turned into errors
 * instead of being thrown on.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.appliance.conversion.ConversionResults;
import com.zallero.appliance.impl.NativeContentFileConverter;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;
import com.zallero.mturk.string.utils.StringPredicates;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.service.file.ICsvFileValidator;
import com.zallero.requester.service.file.dto.CsvError;
import com.zallero.requester.service.file.dto.CsvValidationResult;
import com.zallero.requester.service.file.dto.CsvWarning;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.dorsadex.utils.csv.CSVReader;
import com.dorsadex.utils.csv.EmptyRowsSkippingCsvReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CsvFileValidator implements ICsvFileValidator {

    private static final Logger logger = LoggerFactory.getLogger(CsvFileValidator.class);

    @Autowired
    private NativeContentFileConverter nativeContentFileConverter;

    @Override
    public CsvValidationResult validateCsvData(FileData fileData) throws IOException {
        // The header pass may read this stream to its end when blank header columns exist, so the
        // content pass opens its own stream on the same path.
        try (InputStream inputStreamForHeaders = new FileInputStream(fileData.getPath())) {
            CsvValidationResult headersValidationResult =
					validateHeaders(inputStreamForHeaders, fileData.getOriginalName(), fileData.getEncoding(), fileData.getSeparator());

            if (headersValidationResult.isValid()) {
                try (InputStream inputStream = new FileInputStream(fileData.getPath())) {
                    CsvValidationResult csvValidationResultContent =
							validateContent(inputStream, fileData.getOriginalName(), fileData.getEncoding(), fileData.getSeparator());
                    // Header warnings, such as reserved column names, are merged into the content
                    // result so the caller sees the warnings of both passes.
                    csvValidationResultContent.getWarnings().addAll(headersValidationResult.getWarnings());
                    return csvValidationResultContent;
                }
            } else {
                return headersValidationResult;
            }
        }
    }

    @Override
    public CsvValidationResult validateCsvData(final byte[] bytes,
                                               final String originalName,
                                               final String encoding,
                                               final FileSeparatorEnum separator) throws IOException {
        // Each pass gets its own ByteArrayInputStream over the same array because the header pass
        // consumes the stream it reads.
        CsvValidationResult headersValidationResult =
                validateHeaders(new ByteArrayInputStream(bytes), originalName, encoding, separator);
        if (headersValidationResult.isValid()) {
            return validateContent(new ByteArrayInputStream(bytes), originalName, encoding, separator);
        } else {
            return headersValidationResult;
        }
    }

    @Override
    public CsvValidationResult validateContent(InputStream inputStream, String originalName, String encoding, FileSeparatorEnum separator) {
        try {
            final ParsingCVSFileSource fileSource = new ParsingCVSFileSource(inputStream, null, encoding, separator.getSeparator(), Boolean.FALSE);
            final ConversionResults results = nativeContentFileConverter.convertFile(fileSource);

            if (results.getTotalSize() == 0) {
                return  new CsvValidationResult(new CsvError(1, CsvError.ErrorType.HEADER_ONLY));
            }

            final CsvValidationResult result = new CsvValidationResult();

            // Empty lines do not add an error; the result only carries a warning with their count.
            if (results.getEmptyLines() > 0) {
                result.getWarnings().add(new CsvWarning(CsvWarning.WarningType.EMPTY_LINES, results.getEmptyLines()));
            }
            return result;
        } catch (RuntimeException exc) {
            final CsvError csvError = convertToError(exc);
            return new CsvValidationResult(csvError);
        }
    }


    private CsvError convertToError(RuntimeException exc) {
        final String message = exc.getMessage();
        int lineNo = 0;
        if (NumberUtils.isNumber(message)) {
            lineNo = Integer.parseInt(message);
        }

        final Throwable cause = exc.getCause();
        CsvError error;
        if (cause != null && cause.getMessage().startsWith("Headers do not match")) {
            error = new CsvError(lineNo, CsvError.ErrorType.INCORRECT_COLUMN_NUMBER);
        } else {
            //line number returned by converter contains headers line, fix it.
            error = new CsvError(lineNo + 1, CsvError.ErrorType.QUOTE_NOT_CLOSED);
        }
        return error;
    }

    private CsvValidationResult validateHeaders(final InputStream inputStream, final String originalName,
                                    final String encoding, final FileSeparatorEnum separator) {
        EmptyRowsSkippingCsvReader reader = null;
        try {
            // BOMInputStream strips a leading UTF-8 or UTF-16 byte order mark so it does not end
            // up inside the first header name; only the first character of the separator string is
            // used as the delimiter.
            reader = new EmptyRowsSkippingCsvReader(new BufferedReader(new InputStreamReader(new BOMInputStream(inputStream,
                    ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE), encoding)),
                    null, separator.getSeparator().charAt(0));

            // the validation does not check whether the first line is header or data, we have to make an assumption here.
            String[] headerLine = reader.readNext();
            if (headerLine == null || headerLine.length == 0 || reader.getLinesSkipped() > 0) {
                final CsvError error = new CsvError(0, CsvError.ErrorType.EMPTY_FILE);
                return new CsvValidationResult(error);
            }

            return validateHeaders(headerLine, reader);
        } catch (CSVReader.IncorrectLineFormatException | IOException e) {
            logger.error(e.getMessage(), e);
            final CsvError error = new CsvError(1, CsvError.ErrorType.UNRECOGNIZED);
            return new CsvValidationResult(error);
        } finally {
            try {
                // With true, Closeables logs and swallows close failures; a reader left null
                // because construction failed is ignored.
                Closeables.close(reader, true);
            } catch (IOException exc) {
                logger.error("Error during reader close for {}", originalName, exc);
            }
        }
    }

	/**
	 * Applies the header rules in order and returns at the first failure: duplicate names, then
	 * blank header columns with values below them, then reserved names, which yield only warnings.
	 * The reader must sit just after the header row, because the blank-column check reads the
	 * remaining rows from it.
	 */
	protected CsvValidationResult validateHeaders(String[] headerLine, CSVReader reader) throws CSVReader.IncorrectLineFormatException, IOException {
		// Headers are lowercased so that names differing only in case, such as "Name" and "name",
		// count as duplicates; null entries stay null.
		List<String> headers = new ArrayList<>(Collections2.transform(Arrays.asList(headerLine), new Function<String, String>() {

		    @Override
		    @Nullable
		    public String apply(@Nullable String input) {
		        return input == null ? null : input.toLowerCase();
		    }
		}));

		// Blank names are left out of the duplicate check, so several empty header cells do not
		// count as duplicates of each other.
		final Collection<String> nonBlankHeaders = Collections2.filter(headers, StringPredicates.NOT_BLANK_PREDICATE);
		final Set<String> headerSet = Sets.newHashSet(nonBlankHeaders);
		// A set smaller than the filtered list means a non-blank name repeats; [id, name, id]
		// gives a set of 2 against a list of 3.
		if (headerSet.size() < nonBlankHeaders.size()) {
		    final CsvError error = new CsvError(1, CsvError.ErrorType.DUPLICATED_HEADER_COLUMN);
		    return new CsvValidationResult(error);
		}

		if (nonBlankHeaders.size() < headers.size()) {
		    // empty header columns are allowed only when they contain no data

		    List<Integer> emptyHeaderColumns = new ArrayList<>();
		    // Records zero-based indexes of blank headers; for [id, , name] the list becomes [1].
		    int currentColumn = 0;
		    for (String header : headers) {
		        if (StringUtils.isBlank(header)) {
		            emptyHeaderColumns.add(currentColumn);
		        }
		        currentColumn++;
		    }


		    String[] dataLine;
		    int currentLine = 2; //1st line is headers
		    // Scans the remaining rows and stops at the first one with a non-blank value under a
		    // blank header, reporting that row's line number.
		    while ((dataLine = reader.readNext()) != null) {
		        final List<String> lineValues = Arrays.asList(dataLine);
		        for (Integer colNum : emptyHeaderColumns) {
		            final String value = lineValues.get(colNum);
		            if (StringUtils.isNotBlank(value)) {
		                final CsvError error = new CsvError(currentLine, CsvError.ErrorType.EMPTY_HEADER_COLUMN_WITH_DATA);
		                return new CsvValidationResult(error);
		            }
		        }
		        currentLine++;
		    }
		}

		// Headers were lowercased above, so reserved names are matched and reported in lowercase.
		final ArrayList<String> reservedHeaders = new ArrayList<>();
		for (String header : headers) {
		    if (WebHarvestConstants.matchConstant(header)) {
		        reservedHeaders.add(header);
		    }
		}

		// Reserved names produce a result built only from warnings, with no CsvError.
		if (!reservedHeaders.isEmpty()) {
		    final ArrayList<CsvWarning> warnings = new ArrayList<>();
		    warnings.add(new CsvWarning(CsvWarning.WarningType.RESERVED_COLUMN_NAME, reservedHeaders));
		    return new CsvValidationResult(warnings);
		}

		return new CsvValidationResult();
	}
}
