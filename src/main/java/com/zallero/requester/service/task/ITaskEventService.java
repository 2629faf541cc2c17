/*
 * Generic IBaseService operations for AwsHitEvent entities keyed by Long.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHitEvent;
import com.zallero.requester.service.IBaseService;

public interface ITaskEventService  extends IBaseService<AwsHitEvent, Long> {
}
