/*
 * Holds an automation recommendation: the experiment group and id that identify it, the campaign
 * it applies to, whether the model may switch automatically, and its precision and recall. Both
 * equals and hashCode rest on the experiment group and id alone, so two recommendations with the
 * same pair are interchangeable in sets, maps and AutomationConfigDTO equality.
 */
package com.zallero.requester.service.task.model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AutomationRecommendationDTO {

    private String experimentGroup;
    private String experimentId;

    private String automationCampaignUUID;

    private boolean modelAutoSwitch;

    /**
     * Boxed, so null means no value was given, distinct from 0.0.
     */
    private Double precision;
    private Double recall;

    public String getExperimentGroup() {
        return experimentGroup;
    }

    public void setExperimentGroup(String experimentGroup) {
        this.experimentGroup = experimentGroup;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    public String getAutomationCampaignUUID() {
        return automationCampaignUUID;
    }

    public void setAutomationCampaignUUID(String automationCampaignUUID) {
        this.automationCampaignUUID = automationCampaignUUID;
    }

    public boolean isModelAutoSwitch() {
        return modelAutoSwitch;
    }

    public void setModelAutoSwitch(boolean modelAutoSwitch) {
        this.modelAutoSwitch = modelAutoSwitch;
    }

    public Double getPrecision() {
        return precision;
    }

    public void setPrecision(Double precision) {
        this.precision = precision;
    }

    public Double getRecall() {
        return recall;
    }

    public void setRecall(Double recall) {
        this.recall = recall;
    }

    /**
     * True only when both experimentGroup and experimentId are non-blank; null, empty and
     * whitespace all count as blank, e.g. group "A" with id "  " gives false. The test is
     * identical to isExperimentDataFilled.
     */
    public boolean isExperimentDataOrModelVersionFilled() {
        return StringUtils.isNotBlank(experimentGroup) && StringUtils.isNotBlank(experimentId);
    }

    public boolean isExperimentDataFilled() {
        return StringUtils.isNotBlank(experimentGroup) && StringUtils.isNotBlank(experimentId);
    }


    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal recommendations always share a hash code.
        return Objects.hash(experimentGroup, experimentId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AutomationRecommendationDTO that = (AutomationRecommendationDTO) o;
        return Objects.equals(experimentGroup, that.experimentGroup) &&
                Objects.equals(experimentId, that.experimentId);
    }

    @Override
    public String toString() {
        // modelAutoSwitch is not included in the printed form.
        return "AutomationRecommendationDTO{" +
                "experimentGroup='" + experimentGroup + '\'' +
                ", experimentId='" + experimentId + '\'' +
                ", automationCampaignUUID='" + automationCampaignUUID + '\'' +
                ", precision=" + precision +
                ", recall=" + recall +
                '}';
    }
}
