/*
 * Pairs a run id with a root run UUID for use as a StripedObject. It returns the root run UUID as
 * its stripe key and a task id formed from the run id, and setters let either value change after
 * construction.
 */
package com.dorsadex.concurrency.stripes.dto;

import com.dorsadex.concurrency.stripes.StripedObject;

public class MachineTaskCreatorStripedObject implements StripedObject {
    private Long runId;
    private String rootRunUuid;

    public MachineTaskCreatorStripedObject(Long runId, String rootRunUuid) {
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
        // Run 7 gives "startMachineHits-7", a different string from the "completeMachineRun-7" id
        // that the completion object builds for the same run.
        return "startMachineHits-" + runId;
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
        return "MachineTaskCreatorStripedObject{" +
                "runId=" + runId +
                ", rootRunUuid='" + rootRunUuid + '\'' +
                '}';
    }
}
