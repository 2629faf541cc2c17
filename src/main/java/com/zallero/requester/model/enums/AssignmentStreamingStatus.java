/*
 * Two assignment streaming states: ready to stream and stream completed.
 */
package com.zallero.requester.model.enums;

public enum AssignmentStreamingStatus {
    READY_TO_STREAM,
    STREAM_COMPLETED
}
