package com.dorsadex.utils.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Character checks and clean-up of text read from files, and quoting for SQL.
 */
public final class CharacterUtils {

	private CharacterUtils() {
	}

	/**
	 * @return whether any value holds a character that is not legal text: a control character
	 *         other than tab, line feed and carriage return, a lone surrogate, the replacement
	 *         character of an undecodable byte, or a non-character
	 */
	public static boolean isContainsBadCharacters(String[] values) {
		if (values != null) {
			for (String value : values) {
				// A value holds a bad character exactly when stripping changes it, so both methods
				// share one rule.
				if (value != null && !value.equals(stripIllegalCharacters(value))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the values without their illegal characters (see {@link #isContainsBadCharacters})
	 */
	public static String[] stripAllIllegalCharacters(String[] values) {
		if (values == null) {
			return null;
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Null entries stay null. The result is a new array, and the input is left unchanged.
			result[i] = values[i] == null ? null : stripIllegalCharacters(values[i]);
		}
		return result;
	}

	/**
	 * @return the names quoted as PostgreSQL identifiers (embedded quotes doubled) and joined with
	 *         commas
	 */
	public static String escapeStringParamsForPostgresSql(Collection<String> names) {
		List<String> quoted = new ArrayList<>(names.size());
		for (String name : names) {
			// Example: the names id and a"b give "id", "a""b". A null name becomes an empty quoted
			// identifier.
			quoted.add("\"" + StringUtils.defaultString(name).replace("\"", "\"\"") + "\"");
		}
		return StringUtils.join(quoted, ", ");
	}

	private static String stripIllegalCharacters(String value) {
		StringBuilder result = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			// A valid pair is kept as one code point. A lone half falls through to the check below
			// and is dropped.
			if (Character.isHighSurrogate(c) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) {
				int codePoint = value.codePointAt(i);
				// Code points ending in FFFE or FFFF are non-characters in every plane, for
				// example U+1FFFF.
				if ((codePoint & 0xFFFE) != 0xFFFE) {
					result.appendCodePoint(codePoint);
				}
				i += 2;
				continue;
			}
			// Drops C0 controls except tab, LF and CR, plus DEL and the C1 controls (0x7F to
			// 0x9F).
			boolean legal = !Character.isSurrogate(c) && c != '\uFFFD' && c != '\uFFFE' && c != '\uFFFF'
					&& (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') && !(c >= 0x7F && c <= 0x9F);
			if (legal) {
				result.append(c);
			}
			i++;
		}
		return result.toString();
	}
}
