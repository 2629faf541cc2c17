package com.zallero.dorsadex.repository.run.dto;

import java.util.Date;

/**
 * The earliest expiration date of a run's live hits and how many of its hits have already expired.
 */
public class RunExpirationInfoDTO {

    private final Long runId;
    /**
     * Null when the run has expired hits but none still live.
     */
    private final Date expirationDate;
    /**
     * getExpirationInfo passes 0 here, never null, when nothing has expired.
     */
    private final Integer expiredCount;

    public RunExpirationInfoDTO(Long runId, Date expirationDate, Integer expiredCount) {
        this.runId = runId;
        this.expirationDate = expirationDate;
        this.expiredCount = expiredCount;
    }

    public Long getRunId() {
        return runId;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Integer getExpiredCount() {
        return expiredCount;
    }
}
