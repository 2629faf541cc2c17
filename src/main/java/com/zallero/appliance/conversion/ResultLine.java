/*
 * Immutable pair of a line number and its validation status; the message comes from the status.
 */
package com.zallero.appliance.conversion;

import java.io.Serializable;

public class ResultLine implements Serializable {

    private static final long serialVersionUID = -2599481208438494125L;

    private final Integer number;
    private final LineValidationStatus status;

    /**
     * Package-private, so instances are made within this package, as ConversionResults does.
     */
    ResultLine(Integer number, LineValidationStatus status) {
        this.number = number;
        this.status = status;
    }

    public Integer getNumber() {
        return number;
    }

    public String getMessage() {
        return status.getMessage();
    }

    public LineValidationStatus getStatus() {
        return status;
    }
}
