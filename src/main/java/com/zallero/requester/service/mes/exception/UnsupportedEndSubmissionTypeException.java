package com.zallero.requester.service.mes.exception;

/**
 * Unchecked, so callers need not declare it; carries only a message.
 */
public class UnsupportedEndSubmissionTypeException extends RuntimeException {

    public UnsupportedEndSubmissionTypeException(final String message) {
        super(message);
    }
}
