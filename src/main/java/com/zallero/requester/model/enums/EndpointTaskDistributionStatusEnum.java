/*
 * Distribution states of an endpoint task: to move or moving.
 */
package com.zallero.requester.model.enums;

public enum EndpointTaskDistributionStatusEnum {
    MOVING,
    TO_MOVE
}
