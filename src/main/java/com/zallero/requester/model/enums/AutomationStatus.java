/*
 * Four automation states, from automation or evaluation available to none.
 */
package com.zallero.requester.model.enums;

public enum AutomationStatus {
    AUTOMATION_AVAILABLE,
    EVALUATION_AVAILABLE,
    EVALUATION_PROGRESS,
    NO_AUTOMATION
}
