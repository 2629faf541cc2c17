package com.zallero.crowdcontrol.validator.web;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a web address in free text, e.g. in a worker's answer.
 */
public class UrlValidator {

	private static final Pattern URL_PATTERN = Pattern.compile(
			"((?:https?|ftp)://[^\\s/$.?#][^\\s]*|www\\.[^\\s/$.?#][^\\s]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * The first address in the text, without trailing punctuation and with a lower-case scheme and host;
	 * the result's URL is null when the text holds none.
	 */
	public ExtractionResult extract(String text) {
		if (text == null) {
			return new ExtractionResult(null);
		}
		Matcher matcher = URL_PATTERN.matcher(text);
		if (!matcher.find()) {
			return new ExtractionResult(null);
		}
		String url = matcher.group(1).replaceAll("[.,;:!?)\\]}'\"]+$", "");
		return new ExtractionResult(normalize(url));
	}

	private static String normalize(String url) {
		int schemeEnd = url.indexOf("://");
		int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
		int hostEnd = url.length();
		// The host runs from after "://" (or from the start) to the first '/', '?' or '#'. Any
		// user info and port are therefore lower-cased along with it.
		for (int i = hostStart; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				hostEnd = i;
				break;
			}
		}
		return url.substring(0, hostEnd).toLowerCase(Locale.ENGLISH) + url.substring(hostEnd);
	}

	/**
	 * Outcome of an extraction.
	 */
	public static class ExtractionResult {

		private final String url;

		public ExtractionResult(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public boolean isFound() {
			return url != null;
		}
	}
}
