/*
 * Checking states: waiting, auto approved, checked by majority, succeeded or failed.
 */
package com.zallero.requester.model.enums;

public enum SqcCheckingStatus {
    AUTO_APPROVE,
    CHECKED_BY_MAJORITY,
    CHECKED_FAILED,
    CHECKED_SUCCESS,
    CHECK_WAITING
}
