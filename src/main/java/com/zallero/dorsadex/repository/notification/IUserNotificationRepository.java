/*
 * Repository contract for UserNotification entities with Long ids; it adds no methods.
 */
package com.zallero.dorsadex.repository.notification;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.UserNotification;

public interface IUserNotificationRepository extends IGenericRepository<UserNotification, Long> {
}
