/*
 * Status stored as text on a group; ACTIVE is the only constant.
 */
package com.zallero.account.model.enums;

public enum UserGroupStatus {
    ACTIVE
}
