/*
 * Declares storage for task notifications, with a removal of one notification's sent records that
 * returns an int count and the latest dispatch date for a question.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.TaskNotification;
import java.util.Date;

public interface ITaskNotificationRepository extends IGenericRepository<TaskNotification, Long> {

    int removeSentNotificationRecords(Long taskNotificationId);

    Date getLatestNotificationDispatchDateByQuestion(Long questionId);
}
