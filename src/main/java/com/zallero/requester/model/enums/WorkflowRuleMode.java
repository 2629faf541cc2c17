/*
 * Workflow rule modes; SIMPLE is the only constant declared.
 */
package com.zallero.requester.model.enums;

public enum WorkflowRuleMode {
    SIMPLE
}
