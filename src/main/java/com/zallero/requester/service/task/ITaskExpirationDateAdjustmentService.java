/*
 * Contract for deciding whether a task's expiration date needs adjusting, computing a new date
 * from hit id and batch size, and extending it.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;

import java.util.Date;

public interface ITaskExpirationDateAdjustmentService {
    boolean isExpirationDateAdjustmentRequired(EndpointTask task);

    Date adjustTaskExpirationDate(long hitId, long batchSize);

    boolean extendAdjustedTask(EndpointTask task, AwsHit awsHit);
}
