package com.zallero.utils;

import java.util.UUID;

/**
 * Random identifiers for runs, steps, files and other objects.
 */
public final class UUIDUtils {

	private UUIDUtils() {
	}

	/**
	 * Random type 4 UUID in its 36-character form: five hex groups of 8, 4, 4, 4 and 12 characters
	 * joined by dashes.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @param compact when true the dashes are left out, giving 32 hex characters
	 */
	public static String generateUUID(boolean compact) {
		String uuid = generateUUID();
		return compact ? uuid.replace("-", "") : uuid;
	}
}
