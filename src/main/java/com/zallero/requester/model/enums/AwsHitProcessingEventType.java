/*
 * Hit processing event types; CREATED_BY_HIT is the only constant.
 */
package com.zallero.requester.model.enums;

public enum AwsHitProcessingEventType {
    CREATED_BY_HIT
}
