package com.zallero.dorsadex.repository.worker.impl;

/**
 * A task (run) that received worker feedback, with the number of its feedback entries.
 */
public class WorkerFeedbackDTO {

    private final String runUUID;
    /**
     * In the unread listing this counts only the entries the user has not read.
     */
    private final Long feedbackCount;

    public WorkerFeedbackDTO(String runUUID, Long feedbackCount) {
        this.runUUID = runUUID;
        this.feedbackCount = feedbackCount;
    }

    public String getRunUUID() {
        return runUUID;
    }

    public Long getFeedbackCount() {
        return feedbackCount;
    }
}
