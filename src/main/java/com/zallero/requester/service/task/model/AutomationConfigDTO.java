/*
 * Carries the settings for automating a use case with a model: use case identity, model code and
 * version, data store, an optional recommendation and training configuration, and an originating
 * campaign UUID. Equality and hashing cover the model code and version, use case UUID, data store,
 * campaign UUID, recommendation and training config, but leave out useCaseId, useCaseName and
 * createNewTrainingSet, so two configs differing only in those compare equal and hash alike.
 */
package com.zallero.requester.service.task.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AutomationConfigDTO {

    /**
     * Primitive, so it reads 0 when never set; it takes no part in equals or hashCode.
     */
    private long useCaseId;
    private String modelCode;
    private String useCaseName;
    private String modelVersion;
    private String useCaseUuid;
    private String dataStoreName;
    /**
     * Defaults to false when never set and, like useCaseId, is ignored by equals and hashCode.
     */
    private boolean createNewTrainingSet;

    private String originalCampaignUUID;
    /**
     * The recommendation compares only by experiment group and id, so configs whose
     * recommendations differ just in precision, recall, campaign or auto-switch still count as
     * equal.
     */
    private AutomationRecommendationDTO recommendation;
    private TrainingConfigDTO trainingConfig;

    public long getUseCaseId() {
        return this.useCaseId;
    }

    public void setUseCaseId(long useCaseId) {
        this.useCaseId = useCaseId;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getUseCaseName() {
        return useCaseName;
    }

    public void setUseCaseName(String useCaseName) {
        this.useCaseName = useCaseName;
    }

    public String getUseCaseUuid() {
        return useCaseUuid;
    }

    public void setUseCaseUuid(String useCaseUuid) {
        this.useCaseUuid = useCaseUuid;
    }

    public String getOriginalCampaignUUID() {
        return originalCampaignUUID;
    }

    public void setOriginalCampaignUUID(String originalCampaignUUID) {
        this.originalCampaignUUID = originalCampaignUUID;
    }

    public AutomationRecommendationDTO getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(AutomationRecommendationDTO recommendation) {
        this.recommendation = recommendation;
    }

    public TrainingConfigDTO getTrainingConfig() {
        return trainingConfig;
    }

    public void setTrainingConfig(TrainingConfigDTO trainingConfig) {
        this.trainingConfig = trainingConfig;
    }

    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    public boolean isCreateNewTrainingSet() {
        return createNewTrainingSet;
    }

    public void setCreateNewTrainingSet(boolean createNewTrainingSet) {
        this.createNewTrainingSet = createNewTrainingSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass test means an instance of a subclass never equals a plain
        // AutomationConfigDTO, and the reverse holds too.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AutomationConfigDTO that = (AutomationConfigDTO) o;

        // EqualsBuilder compares null-safely, so two configs with the same field null match on
        // that field.
        return new EqualsBuilder()
                .append(modelCode, that.modelCode)
                .append(useCaseUuid, that.useCaseUuid)
                .append(dataStoreName, that.dataStoreName)
                .append(originalCampaignUUID, that.originalCampaignUUID)
                .append(modelVersion, that.modelVersion)
                .append(recommendation, that.recommendation)
                .append(trainingConfig, that.trainingConfig)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping equal objects on equal hash
        // codes; the different append order does not affect that.
        return new HashCodeBuilder(17, 37)
                .append(modelCode)
                .append(useCaseUuid)
                .append(dataStoreName)
                .append(modelVersion)
                .append(originalCampaignUUID)
                .append(recommendation)
                .append(trainingConfig)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints only part of the state: useCaseId, useCaseName, originalCampaignUUID and
        // createNewTrainingSet do not appear.
        return "AutomationConfigDTO{" +
                "modelCode='" + modelCode + '\'' +
                ", useCaseUuid" + useCaseUuid +
                ", modelVersion" + modelVersion +
                ", dataStoreName='" + dataStoreName + '\'' +
                ", recommendation=" + recommendation +
                ", trainingConfig=" + trainingConfig +
                '}';
    }
}
