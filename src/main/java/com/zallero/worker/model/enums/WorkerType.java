/*
 * Whether a worker is human or machine; only these two kinds exist.
 */
package com.zallero.worker.model.enums;

public enum WorkerType {
    HUMAN,
    MACHINE
}
