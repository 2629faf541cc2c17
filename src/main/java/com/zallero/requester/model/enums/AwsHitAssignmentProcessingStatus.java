/*
 * Processing states of a hit assignment: submitted, reviewing, approved or rejected.
 */
package com.zallero.requester.model.enums;

public enum AwsHitAssignmentProcessingStatus {
    APPROVED,
    REJECTED,
    REVIEWING,
    SUBMITTED
}
