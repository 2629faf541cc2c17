/*
 * Carries a stream id and a root run UUID as a StripedObject whose stripe key is the root run UUID
 * and whose task id is built from the stream id. Both fields have setters, so the stripe and task
 * id reflect whatever values are held when they are asked for.
 */
package com.dorsadex.concurrency.stripes.dto;

import com.dorsadex.concurrency.stripes.StripedObject;

public class HumanTaskCreatorStripedObject implements StripedObject {
    private Long streamId;
    private String rootRunUuid;

    public HumanTaskCreatorStripedObject(Long streamId, String rootRunUuid) {
        this.streamId = streamId;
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
        // Stream 42 gives "createHumanTasks-42", and a null stream id gives
        // "createHumanTasks-null" through string concatenation.
        return "createHumanTasks-" + streamId;
    }

    public Long getStreamId() {
        return streamId;
    }

    public String getRootRunUuid() {
        return rootRunUuid;
    }

    public void setStreamId(Long streamId) {
        this.streamId = streamId;
    }

    public void setRootRunUuid(String rootRunUuid) {
        this.rootRunUuid = rootRunUuid;
    }

    @Override
    public String toString() {
        return "HumanTaskCreatorStripedObject{" +
                "streamId=" + streamId +
                ", rootRunUuid='" + rootRunUuid + '\'' +
                '}';
    }
}
