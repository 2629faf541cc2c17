/*
 * Spring repository bean for UserNotification entities; every operation comes from the generic
 * repository base it extends, since it declares none.
 */
package com.zallero.dorsadex.repository.notification.impl;

import com.zallero.dorsadex.repository.notification.IUserNotificationRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.UserNotification;
import org.springframework.stereotype.Repository;

@Repository
public class UserNotificationRepository extends GenericRepository<UserNotification, Long> implements IUserNotificationRepository {
}
