/*
 * Validation outcomes for one input line, each carrying the fixed message that getMessage returns,
 * e.g. "Incorrect quotes" for QUOTES_PROBLEM.
 */
package com.zallero.appliance.conversion;

public enum LineValidationStatus {
    VALID("OK"),
    QUOTES_PROBLEM("Incorrect quotes"),
    INCORRECT_COLUMNS_COUNT("Incorrect number of columns");

    private final String message;

    LineValidationStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
