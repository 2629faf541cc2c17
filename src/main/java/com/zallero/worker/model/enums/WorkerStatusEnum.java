/*
 * The two worker states, active or inactive; there is no third value.
 */
package com.zallero.worker.model.enums;

public enum WorkerStatusEnum {
    ACTIVE,
    INACTIVE
}
