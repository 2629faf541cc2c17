/*
 * Hit question states: reviewing, approved, or expired without assignments.
 */
package com.zallero.requester.model.enums;

public enum AwsHitQuestionStatus {
    APPROVED,
    EXPIRED_WITHOUT_ASSIGNMENTS,
    REVIEWING
}
