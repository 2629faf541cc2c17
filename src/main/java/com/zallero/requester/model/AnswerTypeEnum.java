package com.zallero.requester.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of answer fields.
 */
public enum AnswerTypeEnum {
	FREE_TEXT,
	NUMBER,
	PRICE,
	CURRENCY,
	DATE,
	DATE_TIME,
	URL,
	ADDRESS,
	TAGS,
	SELECT_MULTI,
	CHECK_MULTI,
	HIERARCHICAL_SELECT,
	GROUP,
	GRID,
	CORRELATED_FIELDS,
	INFO_EXTRACTION;

	/**
	 * Types whose worker answer is a JSON map of row lists keyed by answer code.
	 */
	public static final List<AnswerTypeEnum> JSON_BASED_ANSWER_TYPE = Collections
			.unmodifiableList(Arrays.asList(GROUP, GRID, CORRELATED_FIELDS, INFO_EXTRACTION));

	/**
	 * Types that only hold other answers and have no value of their own.
	 */
	public static final List<AnswerTypeEnum> NON_VALUABLE_ANSWER_TYPES = Collections
			.unmodifiableList(Arrays.asList(GROUP));

	/**
	 * The type with the given code, or null when the code names no type.
	 */
	public static AnswerTypeEnum getValue(String code) {
		// A null code gives null instead of throwing.
		if (code == null) {
			return null;
		}
		for (AnswerTypeEnum type : values()) {
			// Matching ignores case and surrounding whitespace, so " grid " and "Grid" both give
			// GRID; an unknown code gives null.
			if (type.name().equalsIgnoreCase(code.trim())) {
				return type;
			}
		}
		return null;
	}
}
