/*
 * Holds a run id and a root run UUID as a StripedObject, using the root run UUID as the stripe key
 * and forming the task id from the run id. The run id is stored as a primitive long, unlike the
 * Long used by the sibling objects.
 */
package com.dorsadex.concurrency.stripes.dto;

import com.dorsadex.concurrency.stripes.StripedObject;

public class RunStatsUpdateStripedObject implements StripedObject {
    private long runId;
    private String rootRunUuid;

    /**
     * Passing a null runId throws NullPointerException here, because the Long is unboxed into the
     * long field.
     */
    public RunStatsUpdateStripedObject(Long runId, String rootRunUuid) {
        this.runId = runId;
        this.rootRunUuid = rootRunUuid;
    }

    @Override
    public void run() {
    }

    @Override
    public String getStripe() {
        return rootRunUuid;
    }

    @Override
    public Object getTaskId() {
        return "runStatsUpdate-" + runId;
    }

    public long getRunId() {
        return runId;
    }

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public String getRootRunUuid() {
        return rootRunUuid;
    }

    public void setRootRunUuid(String rootRunUuid) {
        this.rootRunUuid = rootRunUuid;
    }

    @Override
    public String toString() {
        return "RunStatsUpdateStripedObject{" +
                "runId=" + runId +
                ", rootRunUuid='" + rootRunUuid + '\'' +
                '}';
    }
}
