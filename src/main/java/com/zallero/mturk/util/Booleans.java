package com.zallero.mturk.util;

import com.google.common.base.Predicate;

/**
 * Guava predicates on booleans.
 */
public final class Booleans {

	/** True for {@code Boolean.TRUE} only; null counts as false. */
	public static final Predicate<Boolean> IS_TRUE = new Predicate<Boolean>() {
		@Override
		public boolean apply(Boolean input) {
			// equals is called on the constant, so a null input gives false without throwing.
			return Boolean.TRUE.equals(input);
		}
	};

	private Booleans() {
	}
}
