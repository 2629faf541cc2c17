/*
 * A Spring repository for AwsEventNotification entities keyed by Long; it declares no members and
 * inherits all its behaviour from GenericRepository.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ITaskEventNotification;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsEventNotification;
import org.springframework.stereotype.Repository;

@Repository
public class TaskEventNotificationRepository extends GenericRepository<AwsEventNotification, Long> implements ITaskEventNotification {
}
