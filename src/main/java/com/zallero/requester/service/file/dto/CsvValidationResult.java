/*
 * Serializable result of a CSV validation in which only the error decides validity, so warnings
 * never make data invalid. The warnings list is final and created once. Its getter returns that
 * live list, so callers add warnings to it directly.
 */
package com.zallero.requester.service.file.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a CSV validation: the error that makes the data invalid, if any, and the warnings found.
 */
public class CsvValidationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private CsvError error;

    private final List<CsvWarning> warnings = new ArrayList<>();

    public CsvValidationResult() {
    }

    public CsvValidationResult(CsvError error) {
        this.error = error;
    }

    /**
     * Copies the given warnings into the owned list, so later changes to the argument are not
     * seen; a null argument leaves the list empty instead of failing.
     */
    public CsvValidationResult(List<CsvWarning> warnings) {
        if (warnings != null) {
            this.warnings.addAll(warnings);
        }
    }

    /**
     * Warnings play no part here, so a result with three warnings and no error is still valid.
     */
    public boolean isValid() {
        return error == null;
    }

    public CsvError getError() {
        return error;
    }

    public void setError(CsvError error) {
        this.error = error;
    }

    public List<CsvWarning> getWarnings() {
        return warnings;
    }

    @Override
    public String toString() {
        return "CsvValidationResult [error=" + error + ", warnings=" + warnings + "]";
    }
}
