/*
 * Status values a hit data item log entry can take, POSTED through REJECTED.
 */
package com.zallero.model.enums;

public enum HitDataItemLogStatusEnum {
    POSTED,
    ACCEPTED,
    SUBMITTED,
    RETURNED,
    APPROVED,
    REJECTED
}
