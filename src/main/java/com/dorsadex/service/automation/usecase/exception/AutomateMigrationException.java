/*
 * Unchecked exception for migration failures that can wrap the underlying cause, so its stack
 * trace is kept.
 */
package com.dorsadex.service.automation.usecase.exception;

public class AutomateMigrationException extends RuntimeException {

    public AutomateMigrationException(String message) {
        super(message);
    }

    public AutomateMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
