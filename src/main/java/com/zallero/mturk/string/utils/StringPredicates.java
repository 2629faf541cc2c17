/*
 * Holds a shared Guava predicate that accepts strings with a non-whitespace character; null, empty
 * and blank strings fail.
 */
package com.zallero.mturk.string.utils;

import org.apache.commons.lang3.StringUtils;

import com.google.common.base.Predicate;

/**
 * Guava predicates on strings.
 */
public final class StringPredicates {

	public static final Predicate<String> NOT_BLANK_PREDICATE = new Predicate<String>() {
		@Override
		public boolean apply(String input) {
			return StringUtils.isNotBlank(input);
		}
	};

	private StringPredicates() {
	}
}
