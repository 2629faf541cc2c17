package com.zallero.objective.model.worker.fitness;

/**
 * Whether a worker's answer was found to be an outlier, with the explanation given.
 */
public class OutlierDetectionResult {

    /**
     * Status and message are both null until they are set.
     */
    private OutlierStatus status;

    private String message;

    public OutlierStatus getStatus() {
        return status;
    }

    public void setStatus(OutlierStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
