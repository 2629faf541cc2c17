/*
 * Unchecked error for something that was not found, carrying only a message.
 */
package com.zallero.requester.service.automation.exception;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
