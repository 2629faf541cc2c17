/*
 * Serializable event naming a member, a run id and whether processing starts, stops or is forced
 * to stop; toString renders the three fields as JSON with Gson.
 */
package com.dorsadex.service.machine;

import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.io.Serializable;

public class TaskActionEvent implements Serializable {
    private String member;
    private Long runId;
    private EventType type;

    public TaskActionEvent(String member, Long runId, EventType type) {

        this.member = member;
        this.runId = runId;
        this.type = type;
    }

    public String getMember() {
        return member;
    }

    public Long getRunId() {
        return runId;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return GsonUtils.GSON.toJson(this);
    }

    public enum EventType {
        START_PROCESSING,
        STOP_PROCESSING,

        FORCE_STOP_PROCESSING
    }
}
