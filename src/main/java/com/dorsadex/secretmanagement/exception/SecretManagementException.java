package com.dorsadex.secretmanagement.exception;

/**
 * The secret store could not be reached or refused an operation.
 */
public class SecretManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecretManagementException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause; the property resolver logs only the message.
	 */
	public SecretManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
