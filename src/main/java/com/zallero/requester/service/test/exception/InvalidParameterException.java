package com.zallero.requester.service.test.exception;

/**
 * Thrown when a parameter given to a test operation is missing or names nothing that exists.
 */
public class InvalidParameterException extends Exception {

    /**
     * Checked, so test operations must declare it; unrelated to
     * java.security.InvalidParameterException.
     */
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }

    public InvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
