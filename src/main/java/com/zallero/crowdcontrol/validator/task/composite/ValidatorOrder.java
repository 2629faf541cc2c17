/*
 * Gives each validator a fixed integer order key, 1 through 15 with no gaps or repeats, which the
 * validators return from getOrder. The private constructor leaves the class as a holder of
 * constants only, so it is never instantiated.
 */
package com.zallero.crowdcontrol.validator.task.composite;

/**
 * Define all well known order of validators.
 * 
 */
public final class ValidatorOrder {
	public static final int START_ELEMENT_VALIDATOR = 1;
	public static final int END_ELEMENT_VALIDATOR = 2;
	public static final int SUB_END_ELEMENT_VALIDATOR = 3;
	public static final int TASK_COUNT_VALIDATOR = 4;
	public static final int LINK_VALIDATOR = 5;
	public static final int START_OUTCOME_VALIDATOR = 6;
	public static final int END_INCOME_VALIDATOR = 7;
	public static final int EMPTY_TASK_ELEMENT_VALIDATOR = 8;
	public static final int EMPTY_BP_ELEMENT_VALIDATOR = 9;
	public static final int EMPTY_RULE_ELEMENT_VALIDATOR = 10;
	public static final int TASK_INCOMES_OUTCOMES_VALIDATOR = 11;
	public static final int RULE_OUTCOMES_VALIDATOR = 12;
	public static final int CONNECTION_WITH_START_ELEMENT_VALIDATOR = 13;
	public static final int CONNECTION_WITH_END_ELEMENT_VALIDATOR = 14;
	/**
	 * Highest key, returned by ActiveStepValidator, the one validator in this set that queries
	 * RunService.
	 */
	public static final int ACTIVE_STEP_VALIDATOR = 15;
	private ValidatorOrder() {
	}
}
