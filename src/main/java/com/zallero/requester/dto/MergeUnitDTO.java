/*
 * Holds one sub-process to be merged into a composite campaign: its title, its structure as a
 * string, the automation configuration it comes from and a campaign UUID string. All four values
 * are null until set, and nothing here validates or parses them.
 */
package com.zallero.requester.dto;

import com.zallero.requester.model.automation.AutomationConfig;

/**
 * A sub-process that replaces a human step of a composite campaign: its title, structure XML and the automation it comes from.
 */
public class MergeUnitDTO {

    private String subProcessTitle;
    /**
     * The structure is kept as a raw string; it is not parsed or checked in this class.
     */
    private String structure;
    private AutomationConfig automationConfig;
    /**
     * This is a plain String, and its format is not checked against the UUID layout.
     */
    private String originalCampaignUUID;

    public String getSubProcessTitle() {
        return subProcessTitle;
    }

    public void setSubProcessTitle(String subProcessTitle) {
        this.subProcessTitle = subProcessTitle;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public AutomationConfig getAutomationConfig() {
        return automationConfig;
    }

    public void setAutomationConfig(AutomationConfig automationConfig) {
        this.automationConfig = automationConfig;
    }

    public String getOriginalCampaignUUID() {
        return originalCampaignUUID;
    }

    public void setOriginalCampaignUUID(String originalCampaignUUID) {
        this.originalCampaignUUID = originalCampaignUUID;
    }
}
