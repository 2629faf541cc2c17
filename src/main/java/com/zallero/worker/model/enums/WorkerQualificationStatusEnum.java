/*
 * The two qualification states, qualified or rejected, with nothing in between.
 */
package com.zallero.worker.model.enums;

public enum WorkerQualificationStatusEnum {
    QUALIFIED,
    REJECTED
}
