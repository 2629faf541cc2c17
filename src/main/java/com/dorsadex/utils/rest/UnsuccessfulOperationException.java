package com.dorsadex.utils.rest;

/**
 * A call to an outside service did not succeed.
 */
public class UnsuccessfulOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked like ServiceNotAvailableException but a separate type, so callers can tell the two
	 * apart.
	 */
	public UnsuccessfulOperationException(String message) {
		super(message);
	}

	public UnsuccessfulOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
