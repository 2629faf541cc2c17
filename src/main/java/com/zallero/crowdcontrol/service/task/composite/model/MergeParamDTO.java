/*
 * Carries two campaign UUID strings, an original one and an automation one, set through a builder.
 * The class has only getters, so the values fixed by build() do not change afterwards, and a field
 * left unset on the builder comes through as null.
 */
package com.zallero.crowdcontrol.service.task.composite.model;

public class MergeParamDTO {

    private String originalCampaignUUID;
    private String automationCampaignUUID;

    private MergeParamDTO(Builder builder) {
        originalCampaignUUID = builder.originalCampaignUUID;
        automationCampaignUUID = builder.automationCampaignUUID;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getOriginalCampaignUUID() {
        return originalCampaignUUID;
    }

    public String getAutomationCampaignUUID() {
        return automationCampaignUUID;
    }


    public static final class Builder {
        private String originalCampaignUUID;
        private String automationCampaignUUID;

        private Builder() {
        }

        public Builder originalCampaignUUID(String val) {
            originalCampaignUUID = val;
            return this;
        }

        public Builder automationCampaignUUID(String val) {
            automationCampaignUUID = val;
            return this;
        }

        /**
         * Copies the builder's current values, so the same builder can keep producing further
         * objects without changing ones already built.
         */
        public MergeParamDTO build() {
            return new MergeParamDTO(this);
        }
    }
}
