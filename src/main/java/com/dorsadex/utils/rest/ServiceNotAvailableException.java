package com.dorsadex.utils.rest;

/**
 * An outside service could not be reached or answered that it is not available.
 */
public class ServiceNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle an unreachable service explicitly.
	 */
	public ServiceNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
