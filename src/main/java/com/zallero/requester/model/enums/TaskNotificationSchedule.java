/*
 * Task notification timing: immediately or once per day.
 */
package com.zallero.requester.model.enums;

public enum TaskNotificationSchedule {
    IMMEDIATE,
    ONCE_PER_DAY
}
