package com.dorsadex.utils.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one logger of configuration and startup messages, so they can be routed and leveled
 * together under the category "config".
 */
public final class ConfigLogger {

	/**
	 * Looked up by name, not by class, so every caller logs under one category.
	 */
	public static final Logger logger = LoggerFactory.getLogger("config");

	private ConfigLogger() {
	}
}
