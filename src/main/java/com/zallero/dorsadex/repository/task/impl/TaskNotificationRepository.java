/*
 * A repository for TaskNotification entities that adds two HQL operations. One deletes, in bulk,
 * the sent-notification records that refer to one notification. The other finds the latest
 * dispatch completion date among a question's notifications.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ITaskNotificationRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.TaskNotification;
import java.util.Date;
import org.springframework.stereotype.Repository;

@Repository
public class TaskNotificationRepository extends GenericRepository<TaskNotification, Long> implements ITaskNotificationRepository {

    @Override
    public int removeSentNotificationRecords(Long taskNotificationId) {
        // The bulk HQL delete runs directly in the database and returns the number of rows
        // removed, which is 0 when the notification has no sent records.
        return getSession().createQuery("delete from SentTaskNotification s where s.notification.id = :id")
                .setParameter("id", taskNotificationId)
                .executeUpdate();
    }

    @Override
    public Date getLatestNotificationDispatchDateByQuestion(Long questionId) {
        // max over no matching rows yields null, so a question without notifications returns null
        // rather than throwing.
        return getSession().createQuery("select max(n.dispatchCompletionDate) from TaskNotification n"
                + " where n.question.id = :questionId", Date.class)
                .setParameter("questionId", questionId)
                .uniqueResult();
    }
}
