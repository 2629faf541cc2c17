/*
 * Runs two batch passes over the notification services: one sends every pending task notification
 * by id, the other asks for report delivery for each active user. Each task notification is
 * handled on its own, so a failure in one is logged and the loop moves on to the next.
 */
package com.zallero.requester.service.notification.impl;

import com.zallero.account.model.User;
import com.zallero.requester.model.TaskNotification;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.notification.ISendNotificationService;
import com.zallero.requester.service.notification.ITaskNotificationService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * Scheduled job that sends notifications.
 * 
 */
@Service
public class SendNotificationJob {

	private static final Logger logger = LoggerFactory.getLogger(SendNotificationJob.class);
	
	@Autowired
	private ISendNotificationService sendNotificationService;
	
	@Autowired
	private ITaskNotificationService taskNotificationService;
	
	@Autowired
	private IUserService userService;

	/**
	 * Scheduled works to send notifications.
	 */
	public void doSendTaskNotifications() {		
		// Only the id is passed on, because sendTaskNotification reloads the record itself before
		// deciding whether to dispatch it.
		List<TaskNotification> taskNotifications = taskNotificationService.getNew();
		for (TaskNotification taskNotification : taskNotifications) {
			// The try sits inside the loop so that one failing notification does not stop the
			// remaining ones from being sent.
			try {
				sendNotificationService.sendTaskNotification(taskNotification.getId());
			} catch (Exception e) {
				logger.error("Error during send notification {} scheduled process", taskNotification, e);
			}
		}
	}
	
	/**
	 * Send reports.
	 */
	public void doSendReports() {
		List<User> activeUsers = userService.getActiveUsers();
		for (User user : activeUsers) {
			// No guard is needed here: the implementation in SendNotificationService returns on a
			// null user and catches its own exceptions, so one user's failure does not end the
			// loop.
			sendNotificationService.sendReports(user);
		}
	}
	
}
