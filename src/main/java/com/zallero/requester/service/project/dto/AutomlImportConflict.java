/*
 * Read-only holder for one AutoML import conflict: a campaign's original UUID and title, plus a
 * model code and version. All four are set once in the constructor and exposed only through
 * getters.
 */
package com.zallero.requester.service.project.dto;

public class AutomlImportConflict {
    private String originalCampaignUuid;
    private String campaignTitle;
    private String modelCode;
    private String modelVersion;

    /**
     * Arguments are stored as given; none is checked for null.
     */
    public AutomlImportConflict(String originalCampaignUuid, String campaignTitle, String modelCode,
            String modelVersion) {
        this.originalCampaignUuid = originalCampaignUuid;
        this.campaignTitle = campaignTitle;
        this.modelCode = modelCode;
        this.modelVersion = modelVersion;
    }

    public String getOriginalCampaignUuid() {
        return originalCampaignUuid;
    }

    public String getCampaignTitle() {
        return campaignTitle;
    }

    public String getModelCode() {
        return modelCode;
    }

    public String getModelVersion() {
        return modelVersion;
    }
}
