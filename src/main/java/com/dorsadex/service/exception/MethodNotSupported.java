package com.dorsadex.service.exception;

/**
 * Exception thrown, when forbidden method was tried to be called
 */
public class MethodNotSupported extends RuntimeException {

    /**
     * Unchecked, so an override can throw it without changing its signature.
     */
    public MethodNotSupported(final String message) {
        super(message);
    }
}
