package com.zallero.mturk.string.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: copy names, bulk replacement and stack traces.
 */
public final class StringUtils {

	/**
	 * How copies are named: the first copy gets {@code firstPrefix}, later copies a prefix made
	 * from {@code numberedPrefixFormat} with the copy number, and {@code existingPrefixRegex}
	 * finds a numbered prefix (its group 1 is the number) already on a name.
	 */
	public static class PrefixConfig {

		private final String firstPrefix;

		private final String numberedPrefixFormat;

		private final Pattern existingPrefixPattern;

		public PrefixConfig(String firstPrefix, String numberedPrefixFormat, String existingPrefixRegex) {
			this.firstPrefix = firstPrefix;
			this.numberedPrefixFormat = numberedPrefixFormat;
			// Compiled once here, so an invalid regex throws PatternSyntaxException when the
			// config is built.
			this.existingPrefixPattern = Pattern.compile(existingPrefixRegex);
		}

		public String getFirstPrefix() {
			return firstPrefix;
		}

		public String getNumberedPrefixFormat() {
			return numberedPrefixFormat;
		}

		public Pattern getExistingPrefixPattern() {
			return existingPrefixPattern;
		}
	}

	private StringUtils() {
	}

	/**
	 * The name of a copy: {@code x} gives {@code copy_x}, {@code copy_x} gives {@code copy2_x} and
	 * {@code copy2_x} gives {@code copy3_x} (with the default config). The result is cut to
	 * {@code maxLength} characters.
	 */
	public static String generateNameWithPrefix(PrefixConfig config, String name, int maxLength) {
		String base = name == null ? "" : name;
		String result;
		Matcher matcher = config.getExistingPrefixPattern().matcher(base);
		// find searches the whole name unless the regex is anchored; only the text after the match
		// is kept.
		if (matcher.find()) {
			// copy2_x gives 2 + 1 = 3. Group 1 that is not a decimal number throws
			// NumberFormatException.
			int number = Integer.parseInt(matcher.group(1)) + 1;
			result = String.format(config.getNumberedPrefixFormat(), number) + base.substring(matcher.end());
		} else if (base.startsWith(config.getFirstPrefix())) {
			// A name with the plain first prefix is already the first copy, so the next one is
			// number 2.
			result = String.format(config.getNumberedPrefixFormat(), 2) + base.substring(config.getFirstPrefix().length());
		} else {
			result = config.getFirstPrefix() + base;
		}
		// Cut after the prefix is added, so the end of the name is lost and the prefix stays.
		return result.length() > maxLength ? result.substring(0, maxLength) : result;
	}

	/**
	 * Replaces every occurrence of each search string by the replacement at the same index, in one
	 * pass over the text; replaced text is not searched again. Where two search strings match at
	 * the same place, the longer one wins.
	 */
	public static String fastReplaceEach(String text, List<String> searchList, List<String> replacementList) {
		// Null text or nothing to search returns the text unchanged, before the replacement list
		// is checked.
		if (text == null || searchList == null || searchList.isEmpty()) {
			return text;
		}
		if (replacementList == null || searchList.size() != replacementList.size()) {
			throw new IllegalArgumentException("Search and replacement lists differ in length");
		}
		Map<String, String> replacements = new LinkedHashMap<>();
		List<String> searches = new ArrayList<>();
		for (int i = 0; i < searchList.size(); i++) {
			String search = searchList.get(i);
			// Null and empty searches are skipped. For a duplicate search the first replacement is
			// kept, and a null replacement counts as empty.
			if (search != null && !search.isEmpty() && !replacements.containsKey(search)) {
				replacements.put(search, replacementList.get(i) == null ? "" : replacementList.get(i));
				searches.add(search);
			}
		}
		if (searches.isEmpty()) {
			return text;
		}
		// Regex alternation takes the first alternative that matches, not the longest, so longer
		// searches go first: "ab" before "a" in "abc".
		searches.sort((a, b) -> b.length() - a.length());
		StringBuilder regex = new StringBuilder();
		for (String search : searches) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			// Quoted so regex characters in a search match literally.
			regex.append(Pattern.quote(search));
		}
		Matcher matcher = Pattern.compile(regex.toString()).matcher(text);
		StringBuffer result = new StringBuffer(text.length());
		while (matcher.find()) {
			// quoteReplacement keeps $ and \ in a replacement from being read as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacements.get(matcher.group())));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * @return the stack of the calling thread, one frame a line, without this method's own frames
	 */
	public static String currentStackTraceToString() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		StringBuilder result = new StringBuilder();
		// Starts at 2 to skip frame 0, getStackTrace itself, and frame 1, this method, so the
		// caller comes first.
		for (int i = 2; i < stackTrace.length; i++) {
			result.append("\tat ").append(stackTrace[i]).append(System.lineSeparator());
		}
		return result.toString();
	}
}
