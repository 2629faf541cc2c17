/*
 * Repository of WorkerFeedback entities keyed by Long, adding per-user read marking, unread counts
 * per run and feedback listings filtered by SimpleCriteriaBuilder criteria.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.dorsadex.repository.worker.impl.WorkerFeedbackDTO;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.worker.model.WorkerFeedback;
import java.util.List;
import java.util.Map;

public interface IWorkerFeedbackRepository extends IGenericRepository<WorkerFeedback, Long> {

    void hasReadBy(Long userId, Long feedbackId);

    /**
     * Unread counts come back in a map keyed by string, one entry per key the implementation
     * reports.
     */
    Map<String, Integer> countUnreadFeedbackForRuns(Long userId, String... runUUIDs);

    List<WorkerFeedbackDTO> getTasksWithFeedBackMessages(SimpleCriteriaBuilder criteria);

    List<WorkerFeedbackDTO> getTasksWithUnreadFeedBackMessages(SimpleCriteriaBuilder criteria, Long userId);
}
