/*
 * Records one CSV validation problem as a line number, an ErrorType and optional string
 * parameters. Equality and hash code look only at line number and type. Two errors of the same
 * type on the same line are therefore equal even with different parameters, and a set keeps just
 * one of them. clone copies the parameters array, so the copy does not share it with the source.
 */
package com.zallero.requester.service.file.dto;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

public class CsvError implements Serializable, Cloneable {
    private static final long serialVersionUID = 2734350350712067028L;

    public static enum ErrorType {
        DUPLICATED_HEADER_COLUMN,
        EMPTY_HEADER_COLUMN_WITH_DATA,
        INCORRECT_COLUMN_NUMBER,
        QUOTE_NOT_CLOSED,
        UNRECOGNIZED,
        EMPTY_FILE,
        HEADER_ONLY,
        STRICT_HEADERS,
        TOO_LONG_HEADER_NAME,
        EMPTY_HEADER_NAME,
        HEADERS_WITH_QUOTES;
    }

    private int lineNumber;

    private ErrorType type;

    /**
     * Null when built with the two-argument constructor; the varargs constructor called with no
     * extra arguments stores an empty array instead.
     */
    private String[] parameters;

    public CsvError(int lineNumber, ErrorType type) {
        this.lineNumber = lineNumber;
        this.type = type;
    }

    public CsvError(int lineNumber, ErrorType type, String... parameters) {
        this(lineNumber, type);
        this.parameters = parameters;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public ErrorType getType() {
        return type;
    }

    /**
     * Returns the stored array without copying, so writes by the caller change this error.
     */
    public String[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Leaves out the parameters.
        return "CsvError [type=" + type + ", lineNumber=" + lineNumber + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal errors hash alike; parameters are ignored.
        final int prime = 31;
        int result = 1;
        result = prime * result + lineNumber;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CsvError other = (CsvError) obj;
        if (lineNumber != other.lineNumber) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public CsvError clone() {
        // ArrayUtils.clone returns null for a null array, so an error without parameters clones to
        // one with null parameters.
        return new CsvError(this.lineNumber, this.type, ArrayUtils.clone(this.parameters));
    }
}
