/*
 * Enumeration of rule names; AUTOMATION_RESULT is its only constant.
 */
package com.zallero.crowdcontrol.controller.rule;

public enum RuleName {
	AUTOMATION_RESULT
}
