/*
 * Retraction states of a hit assignment: retracting or retracted.
 */
package com.zallero.requester.model.enums;

public enum AwsHitAssignmentRetractionStatus {
    RETRACTED,
    RETRACTING
}
