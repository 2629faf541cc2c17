/*
 * Worker message kinds, stored by name on WorkerMessage, so renaming breaks rows.
 */
package com.zallero.worker.model.enums;

public enum MessageTypeEnum {
    COMMUNICATION,
    BONUS_GRANTED,
    QUALIFICATION_CHANGE,
    TASK_REJECTION,
    NEW_TASKS_FOR_WORKER
}
