package com.zallero.requester.service.notification;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.UserNotification;
import com.zallero.requester.service.IBaseService;

import java.util.List;

/**
 * 
 * The Interface UserNotificationService.
 *
 */
public interface IUserNotificationService extends IBaseService<UserNotification, Long> {
	
	/**
	 * Creates the stop by budget notification.
	 * @param run the run
	 */
	void createStopByBudgetNotification(Run run);
	
	/**
	 * Gets the by source id.
	 * 
	 * @param sourceId the source id
	 * @return the by source id
	 */
	List<UserNotification> getBySourceId(Long sourceId);
	
}
