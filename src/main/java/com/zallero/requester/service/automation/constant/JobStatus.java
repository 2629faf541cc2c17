/*
 * Lifecycle states of an automation job, including forced stops.
 */
package com.zallero.requester.service.automation.constant;

public enum JobStatus {
    PREPARING, IN_PROGRESS, FORCE_STOP, FORCE_STOP_FAILED
}
