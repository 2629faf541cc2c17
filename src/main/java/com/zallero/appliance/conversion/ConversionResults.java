/*
 * Collects the outcome of converting input lines into HitSubmissionDataItems: the converted items,
 * a status for each line number, the header names, and counters for file position and empty lines.
 * A line recorded without an item always clears the valid flag, while a line recorded with an item
 * clears it only for some statuses. getErrors and getTotalSize read the per-line statuses, while
 * getValidSize counts only the items passed in.
 */
package com.zallero.appliance.conversion;

import com.zallero.model.HitSubmissionDataItem;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversionResults implements Serializable {
    private static final long serialVersionUID = 7086470944923876062L;
    private final List<HitSubmissionDataItem> results;
    /**
     * Keyed by line number in insertion order; recording a line number again replaces its status
     * but keeps its first position.
     */
    private final Map<Integer, ResultLine> validatedResults;
    private final Set<String> headers;
    private Boolean isValid;
    private String fileName;
    private long position;
    private int emptyLines;

    public ConversionResults() {
        this.results = new ArrayList<>();
        this.validatedResults = new LinkedHashMap<>();
        this.headers = new LinkedHashSet<>();
        this.isValid = Boolean.TRUE;
        this.position = 0L;
    }

    public List<HitSubmissionDataItem> getResults() {
        return results;
    }

    public List<ResultLine> getErrors() {
        List<ResultLine> results = new ArrayList<>();
        for (Integer lineNumber: validatedResults.keySet()) {
            if (validatedResults.get(lineNumber).getStatus() != LineValidationStatus.VALID) {
                results.add(validatedResults.get(lineNumber));
            }
        }

        return results;
    }

    public void addItem(Integer lineNumber, LineValidationStatus status) {
        validatedResults.put(lineNumber, new ResultLine(lineNumber, status));
        if (isValid) {
            isValid = Boolean.FALSE;
        }
    }

    public void addItem(Integer lineNumber, HitSubmissionDataItem item, LineValidationStatus status) {
        results.add(item);
        validatedResults.put(lineNumber, new ResultLine(lineNumber, status));
        // Because && binds tighter than ||, the flag clears when the status is QUOTES_PROBLEM
        // while still valid, or whenever it is INCORRECT_COLUMNS_COUNT; the item is stored in
        // either case.
        if (isValid && status == LineValidationStatus.QUOTES_PROBLEM
                || status == LineValidationStatus.INCORRECT_COLUMNS_COUNT) {
            isValid = Boolean.FALSE;
        }
    }

    public Boolean isValid() {
        return isValid;
    }

    public int getValidSize() {
        return results.size();
    }

    public int getTotalSize() {
        return validatedResults.size();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Set<String> getHeaders() {
        return headers;
    }

    /**
     * Names are lower-cased and trimmed before insertion, so " Name" and "NAME" collapse to one
     * header, name, which headers() then joins with commas.
     */
    public void setHeaders(String[] headers) {
        for (String name : headers) {
            this.headers.add(name.toLowerCase().trim());
        }
    }

    public String headers() {
        String header = Joiner.on(",").join(headers);
        return header;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getEmptyLines() {
        return emptyLines;
    }

    public void incrementEmptyLines(int count) {
        emptyLines += count;
    }
}
