package com.zallero.requester.service.notification;

import com.zallero.account.model.User;
import com.zallero.requester.model.TaskNotification;

/**
 * The Interface SendNotificationService.
 * 
 */
public interface ISendNotificationService {
	
	/**
	 * Send reports.
	 * 
	 * @param user
	 *            for which reports should be sent
	 */
	void sendReports(User user);
	
	/**
	 * Send task notification to workers.
	 * 
	 * @param taskNotificationId
	 *            the task notification id
	 */
	void sendTaskNotification(Long taskNotificationId);
	
	/**
	 * Determine is need to send notification.
	 * 
	 * @param taskNotification
	 *            the task notification
	 * @return true, if is need to send notification
	 */
	boolean isNeedToSendTaskNotification(TaskNotification taskNotification);
}
