package com.dorsadex.service.exception;

/**
 * Exception thrown during CSV file processing.
 *
 */
public class CsvProcessingException extends RuntimeException {

    /**
     * Unchecked, so callers may let CSV failures propagate; the cause keeps the underlying reader
     * or writer error.
     */
    public CsvProcessingException(final String msg, final Throwable cause){
        super(msg, cause);
    }
}
