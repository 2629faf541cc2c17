/*
 * Notification types; STOP_TASK_BUDGET_LIMIT is the only constant.
 */
package com.zallero.requester.model.notification;

public enum NotificationType {
    STOP_TASK_BUDGET_LIMIT
}
