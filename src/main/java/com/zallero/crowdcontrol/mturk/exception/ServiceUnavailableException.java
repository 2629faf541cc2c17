package com.zallero.crowdcontrol.mturk.exception;

/**
 * The crowd marketplace could not serve a call (down or throttling); the call may be retried later.
 */
public class ServiceUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * This exception is unchecked. RetryUnavailableMturk retries any method that throws this type.
	 */
	public ServiceUnavailableException(String message) {
		super(message);
	}

	public ServiceUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
