/*
 * Unchecked exception that signals a failed import and can carry the UUID of a log file. The two
 * shorter constructors leave that UUID null.
 */
package com.zallero.requester.service.xml;

public class FailedImportException extends RuntimeException {
    private final String logFileUuid;

    public FailedImportException() {
        this.logFileUuid = null;
    }

    public FailedImportException(String message) {
        super(message);
        this.logFileUuid = null;
    }

    public FailedImportException(String message, Throwable cause, String logFileUuid) {
        super(message, cause);
        this.logFileUuid = logFileUuid;
    }

    public String getLogFileUuid() {
        return logFileUuid;
    }
}
