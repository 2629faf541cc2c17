package com.zallero.requester.service.notification;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskNotification;
import com.zallero.requester.service.IBaseService;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The Interface TaskNotificationService.
 * 
 */
public interface ITaskNotificationService extends IBaseService<TaskNotification, Long> {
	
	/**
	 * This method retrieves all records that are marked as for submission.
	 * 
	 * @return the list of all unsent task notification records
	 */
	List<TaskNotification> getNew();
	
	/**
	 * This method creates new task notification record and stores it in a DB.
	 * 
	 * @param run
	 *            the run
	 * @param taskRunTargetCrowd
	 *            the task run target crowd
	 */
	public void createTaskNotification(Run run, Crowd taskRunTargetCrowd);
	
	/**
	 * Mark notification as sent for particular workers.
	 * 
	 * @param taskNotificationId
	 *            the task notification id
	 * @param workerIds
	 *            the worker ids
	 */
	public void markWorkerNotificationAsSent(Long taskNotificationId, Collection<String> workerIds);
	
	/**
	 * This method marks the given task notification as sent.
	 * 
	 * @param taskNotificationId
	 *            the task notification id
	 * @return the marked records count
	 */
	int markRunNotificationAsSent(Long taskNotificationId);
	
	/**
	 * Gets the latest notification dispatch date.
	 * 
	 * @param questionId
	 *            the question id
	 * @return the latest notification dispatch date
	 */
	public Date getLatestNotificationDispatchDateByQuestion(Long questionId);
	
	/**
	 * Skip this task notification and don't create a dispatch.
	 * 
	 * @param taskNotificationId
	 *            the task notification id
	 */
	void skipNotificationDispatch(Long taskNotificationId);
	
}
