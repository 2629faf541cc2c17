package com.dorsadex.utils.property;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for configuration values.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * @return whether the value is missing: null, blank, or a placeholder left unresolved (such as
	 *         {@code ${wf.application.host}})
	 */
	public static boolean isPropertyNotDefined(String value) {
		// Both ends are checked after trimming, so " ${x} " counts as unresolved while "a${x}"
		// does not.
		return StringUtils.isBlank(value) || (value.trim().startsWith("${") && value.trim().endsWith("}"));
	}
}
