/*
 * Lockout kinds of a user: permanent or time based.
 */
package com.zallero.requester.model.enums;

public enum UserLockoutType {
    PERMANENT,
    TIME_BASED
}
