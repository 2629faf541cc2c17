/*
 * Guava predicates that split SoftDeletable entities by their deleted flag, for filtering
 * collections, for example with Guava's filtering helpers. A null input matches neither predicate,
 * so either filter drops nulls. The class only holds these two constants and cannot be
 * instantiated.
 */
package com.zallero.requester.model;

import com.google.common.base.Predicate;

/**
 * Filters of softly deleted entities.
 */
public final class SoftDeletablePredicates {

	public static final Predicate<SoftDeletable> DELETED = new Predicate<SoftDeletable>() {
		@Override
		public boolean apply(SoftDeletable input) {
			return input != null && input.isDeleted();
		}
	};

	public static final Predicate<SoftDeletable> NOT_DELETED = new Predicate<SoftDeletable>() {
		@Override
		public boolean apply(SoftDeletable input) {
			return input != null && !input.isDeleted();
		}
	};

	private SoftDeletablePredicates() {
	}
}
