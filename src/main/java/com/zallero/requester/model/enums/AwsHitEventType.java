/*
 * Hit event types: accepted, returned or submitted.
 */
package com.zallero.requester.model.enums;

public enum AwsHitEventType {
    ACCEPTED,
    RETURNED,
    SUBMITTED
}
