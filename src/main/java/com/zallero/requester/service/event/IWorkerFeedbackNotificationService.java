package com.zallero.requester.service.event;

import com.zallero.worker.model.WorkerFeedback;

/**
 * Declares one operation that sends notifications for a given WorkerFeedback.
 */
public interface IWorkerFeedbackNotificationService {

    void sendNotifications(WorkerFeedback feedback);

}
