package com.zallero.requester.service.test.exception;

/**
 * Thrown when a test operation cannot run in the current state of the data.
 */
public class InvalidStateException extends Exception {

    /**
     * Checked, unlike IllegalStateException, so callers of test operations must handle it.
     */
    private static final long serialVersionUID = 1L;

    public InvalidStateException(String message) {
        super(message);
    }

    public InvalidStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
