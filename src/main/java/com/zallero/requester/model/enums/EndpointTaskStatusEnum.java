/*
 * Endpoint task states; LIVE_STATUSES groups all of them except DISPOSED and ERROR.
 */
package com.zallero.requester.model.enums;

public enum EndpointTaskStatusEnum {
    ASSIGNABLE,
    REVIEWABLE,
    REVIEWING,
    DISPOSED,
    ERROR;

    public static final EndpointTaskStatusEnum[] LIVE_STATUSES = {ASSIGNABLE, REVIEWABLE, REVIEWING};
}
