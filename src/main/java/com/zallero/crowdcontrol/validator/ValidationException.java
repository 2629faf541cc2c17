package com.zallero.crowdcontrol.validator;

/**
 * A value did not pass validation; the message says why.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception, so callers must catch it or declare it.
	 */
	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
