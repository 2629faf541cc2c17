// Stands in for the web-harvest scraper engine's class org.webharvest.exception.ParserException
// (the engine is served by no registry).
package org.webharvest.exception;

/**
 * A scraper configuration is not well-formed XML or not a valid configuration.
 */
public class ParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
