/*
 * Carries a run UUID and its root run UUID as a StripedObject. The root run UUID is the stripe
 * key, so every run under one root yields the same key, and the task id is built from the run's
 * own UUID.
 */
package com.dorsadex.concurrency.stripes.dto;

import com.dorsadex.concurrency.stripes.StripedObject;

public class StreamingRunStripedObject implements StripedObject {
    private String runUuid;
    private String rootRunUuid;

    public StreamingRunStripedObject(String runUuid, String rootRunUuid) {
        this.runUuid = runUuid;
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
        // For run UUID "abc" the task id is "processRunStreamEvent-abc", and a null run UUID
        // appears as "null".
        return "processRunStreamEvent-" + runUuid;
    }

    public String getRunUuid() {
        return runUuid;
    }

    public void setRunUuid(String runUuid) {
        this.runUuid = runUuid;
    }

    public String getRootRunUuid() {
        return rootRunUuid;
    }

    public void setRootRunUuid(String rootRunUuid) {
        this.rootRunUuid = rootRunUuid;
    }

    @Override
    public String toString() {
        return "StreamingRunStripedObject{" +
                "runUuid='" + runUuid + '\'' +
                ", rootRunUuid='" + rootRunUuid + '\'' +
                '}';
    }
}
