package com.dorsadex.service.filter;

import com.zallero.repository.SimpleCriteriaBuilder;

/**
 * A search condition offered for a filter item type.
 */
public class Condition {

	/**
	 * Fixed at construction; there is no setter.
	 */
	private final SimpleCriteriaBuilder.Conditions condition;

	public Condition(SimpleCriteriaBuilder.Conditions condition) {
		this.condition = condition;
	}

	public SimpleCriteriaBuilder.Conditions getCondition() {
		return condition;
	}
}
