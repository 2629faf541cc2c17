/*
 * Unchecked exception that carries only a message about a file path.
 */
package com.dorsadex.service.automation.usecase.exception;

public class FilePathException extends RuntimeException {
    public FilePathException(String message) {
        super(message);
    }
}
