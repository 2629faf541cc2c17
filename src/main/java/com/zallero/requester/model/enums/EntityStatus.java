/*
 * Entity states: active or deleted, nothing in between.
 */
package com.zallero.requester.model.enums;

public enum EntityStatus {
    ACTIVE,
    DELETED
}
