package com.zallero.requester.service.file.exception;

/**
 * Thrown when an uploaded or stored data file cannot be read or parsed.
 */
public class FileProcessingException extends Exception {

    /**
     * Checked, so callers must handle or declare unreadable data files.
     */
    private static final long serialVersionUID = 1L;

    public FileProcessingException(String message) {
        super(message);
    }

    public FileProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
