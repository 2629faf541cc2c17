package com.zallero.requester.service.worker;

import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDayActivity;

/**
 * When some task information is updated worker stats should be updated as well
 */
public interface IWorkerStatsPostProcessor {
    /**
     * Called after task data changes so the worker's activity log and day activity reflect the
     * given assignment.
     */
    void updateWorkerStats(WorkerActivityLog workerActivityLog, WorkerDayActivity workerDayActivity, AwsHitAssignment assignment);
}
