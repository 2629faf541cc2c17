/*
 * Wraps a run id and a root run UUID as a StripedObject. The root run UUID is returned as the
 * stripe key, so objects for every run under one root share a key, and the task id is derived from
 * the run id.
 */
package com.dorsadex.concurrency.stripes.dto;

import com.dorsadex.concurrency.stripes.StripedObject;

public class MachineRunCompletionStripedObject implements StripedObject {
    private Long runId;
    private String rootRunUuid;

    public MachineRunCompletionStripedObject(Long runId, String rootRunUuid) {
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
        // Run 7 gives "completeMachineRun-7". The prefix keeps this id distinct from the ids that
        // other striped objects build from the same run id.
        return "completeMachineRun-" + runId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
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
        return "MachineRunCompletionStripedObject{" +
                "runId=" + runId +
                ", rootRunUuid='" + rootRunUuid + '\'' +
                '}';
    }
}
