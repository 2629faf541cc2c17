/*
 * Repository contract for worker activity logs. It covers date pairs per log for a day activity, a
 * campaign change for a run, latest activity dates for runs given as UUID strings, task counts and
 * response times per run and worker, and a criteria-based row count.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Run;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDayActivity;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

public interface IWorkerActivityLogRepository extends IGenericRepository<WorkerActivityLog, Long> {

    Map<Long, Pair<Date, Date>> getActivityLogDatesForSpentTimeCalculation(WorkerDayActivity wda, Long latestActivityLogId);

    void switchCampaign(Long runId, Long targetCampaignId, String targetCampaignUuid);

    /**
     * Accepts any number of run UUIDs and returns a single date, whereas the two methods below
     * return maps keyed by string.
     */
    Date getLatestActivityDateForMultipleRuns(String... runUUIDs);

    Map<String, Date> getLatestActivityDateForRuns(String... runUUIDs);

    Map<String, Date> getLatestActivityDatesForRuns(String... runUUIDs);

    String getLatestAssignmentId(Run run, String nativeWorkerId);

    Long getNumberOfProcessedTasksForPeriod(String runUUID, Date endDate);

    Long getNumberOfTasksExcludingAssignment(String runUUID, String nativeWorkerId, String assignmentId);

    Integer getRowCount(SimpleCriteriaBuilder criteria);

    List<Integer> getTaskResponseTimes(String runUUID, String nativeWorkerId);
}
