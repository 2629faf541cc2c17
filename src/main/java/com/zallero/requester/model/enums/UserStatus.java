/*
 * User states: active, disabled or deleted, nothing else.
 */
package com.zallero.requester.model.enums;

public enum UserStatus {
    ACTIVE,
    DELETED,
    DISABLED
}
