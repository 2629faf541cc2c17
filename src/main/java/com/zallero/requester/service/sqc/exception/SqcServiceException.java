package com.zallero.requester.service.sqc.exception;

/**
 * Service exception class.
 */
public class SqcServiceException extends Exception {

	/**
	 * Creates new instance.
	 *
	 * @param message
	 * 		exception message
	 */
	public SqcServiceException(final String message) {
		// This is a checked exception. Every SqcService method catches it and substitutes a
		// default value, so it never reaches callers.
		super(message);
	}
}
