/*
 * Detects and removes code points treated as illegal: undefined ones, those strictly inside a
 * fixed range, and those in a short extra list. Strings are scanned by code point, so a surrogate
 * pair is judged as one character. The array forms apply the single-string checks to each element.
 */
package com.zallero.requester.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class CharacterUtils {
	public static final int MIN_MISCELLANEOUS_CHARACTERS_POINT = 0x1F300;
 	public static final int MAX_MISCELLANEOUS_CHARACTERS_POINT = 0x1F5FF; 
	
	//Additional code points of excluded characters that are not in
	// the MIN_MISCELLANEOUS_CHARACTERS_POINT..MAX_MISCELLANEOUS_CHARACTERS_POINT range
 	public static final int [] ADDITIONAL_CHARACTERS_POINTS = new int[]{0x1F4AA,0x1F604};

 	public static boolean isContainsBadCharacters(String [] strings){
		if (strings == null) {
			return false;
		}
 		for(String string : strings){
			boolean isBad = isContainsBadCharacters(string);
			if(isBad){
				return true;
			}
		}
 		return false;
	}
	
	/**
	 * Blank input, including null, is reported as having no illegal characters; otherwise the scan
	 * stops at the first illegal code point it meets.
	 */
	public static boolean isContainsBadCharacters(String string){
		if (StringUtils.isBlank(string)) {
			return false;
		}
		int i = 0;
		while (i < string.length()) {
		    int codePoint = string.codePointAt(i);
		    if (isCharacterCodePointIllegal(codePoint)) {
		    	return true;
		    }
		    i += Character.charCount(codePoint);
		}
		return false;
	}
	
	/**
	 * Null stays null. Elements without illegal characters are copied as they are, so the output
	 * array keeps the input's length and order.
	 */
	public static String [] stripAllIllegalCharacters(String [] strings) {
		if (strings == null) {
			return null;
		}
		List<String> result  = new ArrayList<>(strings.length);
		for (String string : strings) {
			if (isContainsBadCharacters(string)) {
				result.add(stripAllIllegalCharacters(string));
			} else {
				result.add(string);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static String stripAllIllegalCharacters(String string) {
		if (StringUtils.isBlank(string)) {
			return string;
		}
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < string.length()) {
			int codePoint = string.codePointAt(i);
			if (!isCharacterCodePointIllegal(codePoint)) {
				result.appendCodePoint(codePoint);
			} 
			i += Character.charCount(codePoint);
		}
		return result.toString();
	}
	
	/**
	 * The range test uses strict comparisons, so the two bounding code points do not match it and
	 * can only be caught by the other two conditions.
	 */
	private static boolean isCharacterCodePointIllegal(int codePoint){
		return !Character.isDefined(codePoint)
				|| (codePoint > MIN_MISCELLANEOUS_CHARACTERS_POINT && codePoint < MAX_MISCELLANEOUS_CHARACTERS_POINT)
				|| ArrayUtils.contains(ADDITIONAL_CHARACTERS_POINTS, codePoint);
	}
 	
}
