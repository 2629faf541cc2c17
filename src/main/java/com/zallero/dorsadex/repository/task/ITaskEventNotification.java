/*
 * Declares plain generic storage for event notifications, keyed by Long id, with no extra queries.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsEventNotification;

public interface ITaskEventNotification extends IGenericRepository<AwsEventNotification, Long> {
}
