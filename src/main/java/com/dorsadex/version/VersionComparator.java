package com.dorsadex.version;

import java.util.Comparator;

/**
 * Orders version strings part by part, parts split at dots, dashes and underscores: numeric parts
 * by value ({@code 1.10} after {@code 1.9}), others as text; a version that is a prefix of
 * another comes first ({@code 1.2} before {@code 1.2.1}).
 */
public enum VersionComparator implements Comparator<String> {

	INSTANCE;

	private static final String SEPARATORS = "[.\\-_]";

	@Override
	public int compare(String first, String second) {
		if (first == null || second == null) {
			// A null version sorts before any other, and two nulls are equal.
			return first == null ? (second == null ? 0 : -1) : 1;
		}
		// split drops trailing empty parts, so "1.2." equals "1.2". A leading or doubled separator
		// gives an empty part, which counts as text.
		String[] firstParts = first.trim().split(SEPARATORS);
		String[] secondParts = second.trim().split(SEPARATORS);
		int length = Math.min(firstParts.length, secondParts.length);
		for (int i = 0; i < length; i++) {
			int result = comparePart(firstParts[i], secondParts[i]);
			if (result != 0) {
				return result;
			}
		}
		return Integer.compare(firstParts.length, secondParts.length);
	}

	private static int comparePart(String first, String second) {
		boolean firstNumeric = isNumeric(first);
		boolean secondNumeric = isNumeric(second);
		if (firstNumeric && secondNumeric) {
			String a = stripLeadingZeros(first);
			String b = stripLeadingZeros(second);
			// Compared as digit strings, so any length works without overflow. Example: "0010" vs
			// "9" becomes "10" vs "9", and the longer string wins.
			return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
		}
		if (firstNumeric != secondNumeric) {
			// A numeric part sorts after text, so 1.0 comes after 1.beta.
			return firstNumeric ? 1 : -1;
		}
		return first.compareToIgnoreCase(second);
	}

	private static boolean isNumeric(String part) {
		if (part.isEmpty()) {
			return false;
		}
		for (int i = 0; i < part.length(); i++) {
			if (!Character.isDigit(part.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String stripLeadingZeros(String number) {
		int i = 0;
		// Keeps the last digit, so "000" becomes "0", not empty.
		while (i < number.length() - 1 && number.charAt(i) == '0') {
			i++;
		}
		return number.substring(i);
	}
}
