/*
 * Splits a flat map of form inputs, whose keys look like "<order>_<name>", into one map per
 * requested item: getOrder reads the numeric first segment, trimOrder drops it, and an item keeps
 * the entries whose order equals its id. getDataItemFields returns the items as a list in itemIds
 * order and decrypts values whose trimmed name ends in "_f1"; getDataItemFieldsMap keys them by id
 * and leaves values as stored. getQuestionNumbers collects the orders of keys ending in
 * "_toCheck". The whole answers map is rescanned for each id.
 */
package com.zallero.requester.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class SnapshotReportHelper {

	private static final String UNDERSCORE = "_";

	/**
	 * Null ids are skipped, so the list can be shorter than itemIds and positions then no longer
	 * line up with ids; a repeated id yields a repeated item.
	 */
	public static List<Map<String, String>> getDataItemFields(Map<String, String> answers, List<Long> itemIds) {
		List<Map<String, String>> result = new ArrayList<>(); //list of data items
		for (Long itemId : itemIds) {
			if (itemId != null) {
				// Keeps entries in the iteration order of answers; two keys that trim to the same
				// name leave only the later value.
				Map<String, String> questionFormData = new LinkedHashMap<>(); //data item
				for (Map.Entry<String, String> entry : answers.entrySet()) { //user entered form data
					String inputName = entry.getKey();
					Long currentInputOrder = getOrder(inputName);
					if (itemId.equals(currentInputOrder)) {
						inputName = trimOrder(inputName);
						
						String answerValue = entry.getValue();
						// The check runs on the trimmed name, e.g. "4_price_f1" becomes "price_f1"
						// and is decrypted.
						if (isGoldKey(inputName)) {
							answerValue = EncryptionUtils.getInstance().decrypt(answerValue);
						}
						questionFormData.put(inputName, answerValue);
					}
				}
				result.add(questionFormData);
			}
		}
		return result;
	}

	public static Map<Long, Map<String, String>> getDataItemFieldsMap(Map<String, String> answers, Collection<Long> itemIds) {
		Map<Long, Map<String, String>> result = new HashMap<>(); //data items by item id
		for (Long itemId : itemIds) {
			if (itemId != null) {
				Map<String, String> questionFormData = new HashMap<>(); //data item
				for (Map.Entry<String, String> entry : answers.entrySet()) { //user entered form data
					String inputName = entry.getKey();
					String answerValue = entry.getValue();
					Long currentInputOrder = getOrder(inputName);
					if (itemId.equals(currentInputOrder)) {
						inputName = trimOrder(inputName);
						questionFormData.put(inputName, answerValue);
					}
				}
				result.put(itemId, questionFormData);
			}
		}
		return result;
	}

	/**
	 * A "_toCheck" key without a numeric prefix, such as "a_toCheck", adds null to the set.
	 */
	public static Set<Long> getQuestionNumbers(Set<String> inputNames) {
		Assert.notNull(inputNames);
		Set<Long> result = new HashSet<>();
		for (String inputName : inputNames) {
			if (isAnswerKey(inputName)) {
				result.add(getOrder(inputName));
			}
		}
		return result;
	}

	/**
	 * Example: "12_first_name" splits into 12, first, name and becomes "first_name"; a name with
	 * no underscore gives "". StringUtils.split drops empty segments, so "12__a" gives "a".
	 */
	public static String trimOrder(String inputName) {
		StringBuilder result = new StringBuilder();
		Assert.notNull(inputName);
		String[] parts = StringUtils.split(inputName, UNDERSCORE);
		if (parts.length > 1) {
			for (int i = 1; i < parts.length; i++) {
				result.append(parts[i]);
				if (i != parts.length - 1) {
					result.append(UNDERSCORE);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Example: "12_first_name" gives 12; empty input or a single segment gives null. A first
	 * segment such as "3a" starts with a digit but makes Long.valueOf throw NumberFormatException.
	 */
	public static Long getOrder(String inputName) {
		Assert.notNull(inputName);
		String[] parts = StringUtils.split(inputName, UNDERSCORE);
		if (parts.length > 1 && Character.isDigit(parts[0].charAt(0))) {
			return Long.valueOf(parts[0]);
		} else {
			return null;
		}
	}

	public static boolean isAnswerKey(String value) {
		return StringUtils.isNotEmpty(value) && value.toLowerCase().endsWith("_toCheck".toLowerCase());
	}

	private static boolean isGoldKey(String value) {
		return StringUtils.isNotEmpty(value) && value.toLowerCase().endsWith("_f1".toLowerCase());
	}
}
