package com.zallero.dorsadex.repository.run.dto;

/**
 * The identity of a run without loading the run itself.
 */
public class RunBasicInfoDTO {

    /**
     * Neither value is checked, so both may be null if passed that way.
     */
    private final Long runId;
    private final String runUuid;

    public RunBasicInfoDTO(Long runId, String runUuid) {
        this.runId = runId;
        this.runUuid = runUuid;
    }

    public Long getRunId() {
        return runId;
    }

    public String getRunUuid() {
        return runUuid;
    }
}
