/*
 * Carries what is needed to read one hit's results: a numeric id, a string hit id, an external URL
 * and a processing status, each null until set and none checked.
 */
package com.zallero.requester.dto;

/**
 * A hit whose results are read: its id, marketplace hit id, external URL and processing status.
 */
public class HitResultsDTO {

    private Long id;
    /**
     * id and hitId are separate values of different types, and this class does not keep them in
     * step.
     */
    private String hitId;
    private String externalURL;
    private String processingStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public void setExternalURL(String externalURL) {
        this.externalURL = externalURL;
    }

    public String getProcessingStatus() {
        return processingStatus;
    }

    public void setProcessingStatus(String processingStatus) {
        this.processingStatus = processingStatus;
    }
}
