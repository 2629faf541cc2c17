package com.zallero.requester.service.file.dto;

import com.zallero.requester.model.FileData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * FileData plus the parsed headers, the row count, and the validation outcome.
 */
public class ExtendedFileData extends FileData implements Cloneable {

    private static final long serialVersionUID = -2488288461972905352L;
    private Long fileId;
    private String fileUuid;
    private String[] headers;
    private int rowCount;
    /**
     * Stays true unless a validation result says otherwise.
     */
    private boolean valid = true;
    private CsvValidationResult validationResult;
    private String cacheKey;
    private String[] skipColumnNames;

    /**
     * skipColumnNames stays null here, so getActualHeaders and getSkippedColumnIndexes throw
     * NullPointerException on objects built this way.
     */
    public ExtendedFileData(FileData data, String[] keys, int rows) {
        super(data);
        this.headers = keys;
        this.rowCount = rows;
    }

    public ExtendedFileData(FileData data, String[] keys, int rows, String[] skipColumnNames) {
        this(data, keys, rows);
        // Null becomes an empty array, so no column is skipped.
        this.skipColumnNames = null == skipColumnNames ? new String[0] : skipColumnNames;
    }

    public String[] getHeaders() {
        return headers;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Get all CSV headers without column names specified for skip.
     *
     * @return headers without skipped columns
     */
    public String[] getActualHeaders() {
        // Matching is exact and case-sensitive against the stored headers, which the builder
        // lower-cases and trims.
        List<String> skipNames = Arrays.asList(skipColumnNames);
        List<String> newHeaders = new ArrayList<>();

        for (String header : headers) {
            if (!skipNames.contains(header)) {
                newHeaders.add(header);
            }
        }

        return newHeaders.toArray(new String[newHeaders.size()]);
    }

    /**
     * Zero-based positions of the skipped headers. For example, headers {a,b,c} with skip {b} give
     * {1}.
     */
    public int[] getSkippedColumnIndexes() {
        List<String> skipNames = Arrays.asList(skipColumnNames);
        List<Integer> indexes = new ArrayList<>();

        for (int i = 0; i < headers.length; i++) {
            String header = headers[i];

            if (skipNames.contains(header)) {
                indexes.add(i);
            }
        }

        return ArrayUtils.toPrimitive(indexes.toArray(new Integer[indexes.size()]));
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public CsvValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(final CsvValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(final Long fileId) {
        this.fileId = fileId;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public ExtendedFileData clone() {

        // This constructor leaves skipColumnNames and fileUuid unset on the clone.
        ExtendedFileData result = new ExtendedFileData(this, this.headers, this.rowCount);
        result.fileId = this.fileId;
        result.valid = this.valid;
        result.cacheKey = this.cacheKey;
        if (null != this.validationResult) {
            // Builds a new result, so a later setError on the clone does not affect the original.
            result.validationResult = new CsvValidationResult(this.validationResult.getWarnings());

            if (null != this.validationResult.getError()) {
                result.validationResult.setError(this.validationResult.getError().clone());
            }
        }
        return result;
    }
}
