/*
 * Severity levels of a tracked event: info, warning or error.
 */
package com.zallero.requester.model.enums;

public enum EventTrackingLevelType {
    ERROR,
    INFO,
    WARNING
}
