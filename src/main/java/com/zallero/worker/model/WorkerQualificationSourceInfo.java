/*
 * Carries the source of a qualification change: its type, a name, and optional run and task ids.
 * fillSourceInfo writes only the type and name onto a WorkerQualification. The run and task ids
 * stay here for the caller to use.
 */
package com.zallero.worker.model;

import com.zallero.worker.model.enums.WorkerQualificationSourceType;

/**
 * Who or what changes worker qualifications: a user, a rule of a run or task, or the endpoint.
 */
public class WorkerQualificationSourceInfo {

    private WorkerQualificationSourceType sourceType;

    private String sourceName;

    private Long runId;

    private Long taskId;

    public WorkerQualificationSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(WorkerQualificationSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public WorkerQualificationSourceInfo() {
    }

    public WorkerQualificationSourceInfo(WorkerQualificationSourceType sourceType, String sourceName, Long runId, Long taskId) {
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        this.runId = runId;
        this.taskId = taskId;
    }

    /**
     * Writes the source onto the worker qualification.
     */
    public void fillSourceInfo(WorkerQualification workerQualification) {
        // A null qualification throws NullPointerException. Existing values are overwritten, with
        // null too.
        workerQualification.setSourceType(sourceType);
        workerQualification.setSourceName(sourceName);
    }
}
