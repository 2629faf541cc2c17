package com.zallero.dorsadex.repository.run;

/**
 * The UUID of a run together with the UUID of the business process (root run) it belongs to.
 */
public class RunProcessUuidPair {

    private final String runUuid;
    /**
     * For a root run this equals runUuid, because loadRunProcessUuidsByIds falls back to the run's
     * own uuid.
     */
    private final String processUuid;

    public RunProcessUuidPair(String runUuid, String processUuid) {
        this.runUuid = runUuid;
        this.processUuid = processUuid;
    }

    public String getRunUuid() {
        return runUuid;
    }

    public String getProcessUuid() {
        return processUuid;
    }
}
