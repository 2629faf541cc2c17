/*
 * Contract for persisting a batch of task notification events, signalling failure with the checked
 * TaskNotificationException.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.service.task.exception.TaskNotificationException;
import com.zallero.requester.service.task.model.TaskNotificationEventDTO;

import java.util.List;

public interface ITaskEventNotificationService {

    void saveNotifications(List<TaskNotificationEventDTO> events) throws TaskNotificationException;
}
