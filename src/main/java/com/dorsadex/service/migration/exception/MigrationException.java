package com.dorsadex.service.migration.exception;

/**
 * A business process or package export, import or migration step failed.
 */
public class MigrationException extends RuntimeException {

	/**
	 * Unchecked, so it passes through methods that have no throws clause.
	 */
	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}

	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
