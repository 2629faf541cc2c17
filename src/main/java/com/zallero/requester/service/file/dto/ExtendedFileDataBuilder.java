/*
 * Reads an uploaded CSV once to get its header row and a row count, then hands the same content to
 * an optional validator and packs the results into an ExtendedFileData. Callers take a fresh
 * builder from getInstance and configure it through the chained setters before calling
 * processData. Those setters cover the validator, the unique column, the skipped columns and
 * override bytes. When override bytes are set, they replace the file at the FileData path for both
 * reading and validation. processData clears the FileData whether it returns or throws.
 */
package com.zallero.requester.service.file.dto;

import com.zallero.requester.model.FileData;
import com.zallero.requester.service.file.ICsvFileValidator;
import com.zallero.requester.service.file.exception.FileProcessingException;
import com.dorsadex.utils.csv.CSVReader;
import com.dorsadex.utils.csv.EmptyRowsSkippingCsvReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedFileDataBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ExtendedFileDataBuilder.class);

    /**
     * Optional; when null, validate returns a default result without checking anything.
     */
    private ICsvFileValidator csvFileValidator;
    /**
     * Compared with headers after they are trimmed and lower-cased, so "ID" never matches a header
     * " Id ". Null means every data row is counted.
     */
    private String uniqueColumnName;
    private String[] skipColumnNames;
    private byte[] overridingFileData;

    private ExtendedFileDataBuilder() {
    }

    public ExtendedFileDataBuilder withValidator(ICsvFileValidator csvFileValidator) {
        this.csvFileValidator = csvFileValidator;
        return this;
    }

    public ExtendedFileDataBuilder withUniqueColumn(String uniqueColumnName) {
        this.uniqueColumnName = uniqueColumnName;
        return this;
    }

    public ExtendedFileDataBuilder skipColumns(String[] clone) {
        // Copied so later changes to the caller's array do not alter the skip list; a null
        // argument throws NullPointerException here.
        this.skipColumnNames = clone.clone();
        return this;
    }

    public ExtendedFileDataBuilder overrideFileData(byte[] data) {
        // Stored without copying.
        this.overridingFileData = data;
        return this;
    }

    /**
     * Returns null when there is neither a path nor override bytes, or when the content has no
     * first row. Any failure is rethrown as FileProcessingException after the FileData is cleared,
     * including a malformed line or a row too short for the unique column.
     */
    public ExtendedFileData processData(final FileData data) throws FileProcessingException {

        ExtendedFileData processedData = null;

        if (data.getPath() != null || overridingFileData != null) {
            String[] headers;
            // Try-with-resources closes the reader, then the stream, even when counting fails.
            try (InputStream readerInputStream = createDataInputStream(data); CSVReader reader = createCsvReader(readerInputStream, data)) {
                headers = reader.readNext();

                if (headers != null) {
                    normalizeHeaders(headers);
                    // Consumes the rest of the reader, so the header row is not counted. A header
                    // plus rows with unique-column values a, b, a gives 3, or 2 with that unique
                    // column set.
                    int rowCount = calculateRowCount(reader, uniqueColumnName, headers);
                    processedData = new ExtendedFileData(data, headers, rowCount, skipColumnNames);

                    // The reader above is exhausted, so the validator is handed the source itself:
                    // the override bytes or the FileData.
                    CsvValidationResult validationResult = validate(data);
                    processedData.setValid(validationResult.isValid());
                    // A clean result with no warnings is not attached.
                    if (!validationResult.isValid() || !validationResult.getWarnings().isEmpty()) {
                        processedData.setValidationResult(validationResult);
                    }
                }

                // Also runs when the content has no header row.
                data.clear(false);
            } catch (Exception e) {
                logger.warn("Failed to parse uploaded file '{}'", data.getOriginalName());
                try {
                    // A failure while clearing is only logged, so the parsing exception is still
                    // the one rethrown.
                    data.clear();
                } catch (IOException clearException) {
                    logger.error("Failed to clear FileData", clearException);
                }
                throw new FileProcessingException(e.getMessage(), e);
            }
        }

        return processedData;
    }

    /**
     * Create CSVReader reader instance
     *
     * @param dataInputStream source data input stream
     * @param data            file data providing encoding and separator
     */
    private CSVReader createCsvReader(final InputStream dataInputStream, final FileData data) throws UnsupportedEncodingException {

        InputStream dataStream = dataInputStream;
        // Names are matched exactly and case-sensitively. For these three, a leading byte order
        // mark is dropped so it does not stick to the first header.
        if ("UTF-8".equals(data.getEncoding()) || "UTF-16BE".equals(data.getEncoding()) || "UTF-16LE".equals(data.getEncoding())) {
            dataStream = new BOMInputStream(dataStream, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE);
        }

        // An unknown encoding name throws UnsupportedEncodingException here.
        InputStreamReader streamReader = new InputStreamReader(dataStream, data.getEncoding());
        // Only the first character of the separator string is used.
        Character separator = data.getSeparator().getSeparator().charAt(0);
        return new EmptyRowsSkippingCsvReader(streamReader, null, separator, '\"', (char)0, true);
    }

    private InputStream createDataInputStream(FileData data) throws FileNotFoundException {
        if (overridingFileData != null) {
            return new ByteArrayInputStream(overridingFileData);
        } else {
            // A missing file surfaces as FileNotFoundException, which processData wraps.
            return new BufferedInputStream(new FileInputStream(data.getPath()));
        }
    }

    /**
     * An IOException from the validator reaches the catch in processData.
     */
    protected CsvValidationResult validate(FileData data) throws IOException {
        if (csvFileValidator != null) {
            if (overridingFileData != null) {
                return csvFileValidator.validateCsvData(overridingFileData, data.getOriginalName(), data.getEncoding(),
                                                        data.getSeparator());
            } else {
                return csvFileValidator.validateCsvData(data);
            }
        } else {
            return new CsvValidationResult();
        }
    }

    private void normalizeHeaders(String[] headers) {
        for (int i = 0; i < headers.length; i++) {
            // toLowerCase() without a locale follows the JVM default locale; " Name " becomes
            // "name".
            headers[i] = headers[i].trim().toLowerCase();
        }
    }

    private int calculateRowCount(CSVReader reader, @Nullable String uniqueColumnName, @Nullable String[] headers)
            throws IOException, CSVReader.IncorrectLineFormatException {

        int result;
        if (uniqueColumnName == null) {
            result = calculateRowCount(reader);
        } else {
            result = calculateUniqueRowCount(reader, uniqueColumnName, headers);
        }

        return result;
    }

    private int calculateUniqueRowCount(CSVReader reader, String uniqueColumnName, String[] headers)
            throws CSVReader.IncorrectLineFormatException, IOException {
        int result;
        // Negative when no header equals the name.
        int uniqueColumnIndex = getUniqueColumnIndex(uniqueColumnName, headers);
        if (uniqueColumnIndex >= 0) {
            String[] row;
            Set<String> uniqueValues = new HashSet<>();
            while ((row = reader.readNext()) != null) {
                // A row with fewer than uniqueColumnIndex+1 fields throws here; repeated values,
                // including null, count once.
                uniqueValues.add(row[uniqueColumnIndex]);
            }
            result = uniqueValues.size();
            logger.debug("Calculated unique row count is {}", result);
        } else {
            logger.debug("Unique column '{}' is specified but it was not found in file", uniqueColumnName);
            // If specified column does not exist in file calculate normal row count
            result = calculateRowCount(reader);
        }
        return result;
    }

    private int getUniqueColumnIndex(String uniqueName, String[] headers) {
        int uniqueColumnIndex = -1;
        // Headers are already normalized by processData, so this repeat changes nothing. When a
        // name appears in several columns the last one wins: for id,name,id the index is 2.
        for (int i = 0; i < headers.length; i++) {
            headers[i] = headers[i].trim().toLowerCase();
            if (uniqueName.equals(headers[i])) {
                uniqueColumnIndex = i;
            }
        }
        return uniqueColumnIndex;
    }

    /**
     * Counts rows from the reader's current position, so the header read earlier is excluded; 0
     * for a header-only file.
     */
    private int calculateRowCount(CSVReader reader) throws CSVReader.IncorrectLineFormatException, IOException {
        int rowCount = 0;
        while (reader.readNext() != null) {
            rowCount++;
        }
        return rowCount;
    }

    /**
     * Each call returns a new builder, so settings never carry over between uses.
     */
    public static final ExtendedFileDataBuilder getInstance() {
        return new ExtendedFileDataBuilder();
    }
}
