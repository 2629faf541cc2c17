/*
 * Qualification source kinds, stored by name on WorkerQualification.
 */
package com.zallero.worker.model.enums;

public enum WorkerQualificationSourceType {
    USER,
    RULE,
    EXTERNAL
}
