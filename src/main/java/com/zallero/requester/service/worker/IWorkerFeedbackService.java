/*
 * Declares worker feedback operations: marking feedback read for a project, counting unread
 * feedback per run, listing tasks with feedback or with unread feedback through a criteria
 * builder, and fetching feedback by hit.
 */
package com.zallero.requester.service.worker;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.service.IBaseService;
import com.zallero.worker.model.WorkerFeedback;
import com.zallero.dorsadex.repository.worker.impl.WorkerFeedbackDTO;

import java.util.List;
import java.util.Map;

public interface IWorkerFeedbackService extends IBaseService<WorkerFeedback, Long> {
    void hasReadBy(Long id, Long projectId);

    /**
     * Run ids are varargs, and the counts come back as a map with string keys.
     */
    Map<String, Integer> countUnreadUserFeedbackForRuns(Long projectId, String... runUUIDs);

    List<WorkerFeedbackDTO> getTasksWithFeedBackMessages(SimpleCriteriaBuilder criteriaBuilder);

    /**
     * Takes a project id in addition to the criteria, unlike the listing of all feedback tasks.
     */
    List<WorkerFeedbackDTO> getTasksWithUnreadFeedBackMessages(SimpleCriteriaBuilder criteriaBuilder,
            Long projectId);

    AwsHit getWorkerHitByHitType(String nativeWorkerId, String requesterHitId);

    boolean hasFeedbackForTask(String hitId);

    List<WorkerFeedback> getFeedbackList(String hitId);
}
