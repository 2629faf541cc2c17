package com.zallero.worker.model;

/**
 * A worker's activity log of an assignment together with the day activity it counts into.
 */
public class WorkerActivityContainerDTO {

    public final WorkerActivityLog workerActivityLog;

    public final WorkerDayActivity workerDayActivity;

    /**
     * Both references are kept as given, without null checks. The final fields cannot be
     * reassigned afterwards.
     */
    public WorkerActivityContainerDTO(WorkerActivityLog workerActivityLog, WorkerDayActivity workerDayActivity) {
        this.workerActivityLog = workerActivityLog;
        this.workerDayActivity = workerDayActivity;
    }
}
