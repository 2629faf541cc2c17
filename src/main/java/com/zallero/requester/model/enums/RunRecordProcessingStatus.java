/*
 * Record processing states of a run: completed or not required.
 */
package com.zallero.requester.model.enums;

public enum RunRecordProcessingStatus {
    COMPLETED,
    NOT_REQUIRED
}
