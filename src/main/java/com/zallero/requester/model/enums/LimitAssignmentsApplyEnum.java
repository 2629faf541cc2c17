/*
 * Scopes an assignment limit applies to: run, campaign or use case.
 */
package com.zallero.requester.model.enums;

public enum LimitAssignmentsApplyEnum {
    Run,
    Campaign,
    UseCase
}
