package com.zallero.mturk.util;

import com.google.common.base.Function;

/**
 * Guava functions on numbers.
 */
public final class Numbers {

	/** Parses a decimal string (surrounding blanks allowed) into a Long; null stays null. */
	public static final Function<String, Long> TO_LONG = new Function<String, Long>() {
		@Override
		public Long apply(String input) {
			// Blank or non-numeric text throws NumberFormatException; surrounding blanks are
			// trimmed first.
			return input == null ? null : Long.valueOf(input.trim());
		}
	};

	private Numbers() {
	}
}
