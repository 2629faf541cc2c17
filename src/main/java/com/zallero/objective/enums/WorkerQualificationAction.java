/*
 * The three actions on a worker's qualification: accept, reject, set score.
 */
package com.zallero.objective.enums;

public enum WorkerQualificationAction {
    ACCEPT,
    REJECT,
    SET_SCORE
}
