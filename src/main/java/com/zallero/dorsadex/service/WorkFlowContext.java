/*
 * Carries the run, campaign, rule and campaign-map data, and the sets of updated steps and rules,
 * through a workflow as one object. Values can be set only through the Builder returned by
 * newBuilder; the context has getters and no setters. Maps, sets and the graph model are stored by
 * reference, so changes made through any holder of those instances show up here. Builder fields
 * that are never set stay null, or false for the flag.
 */
package com.zallero.dorsadex.service;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.mxgraph.model.mxGraphModel;

import java.util.Map;
import java.util.Set;

public class WorkFlowContext {

    private Run run;

    private Campaign campaign;

    private Map<String, Campaign> campaigns;

    private Map<String, BusinessRule> rules;

    private Map<String, CampaignMap> campaignMaps;

    /**
     * Set through the builder's isRuleUpdateRequired method, and false when that method is not
     * called.
     */
    private boolean ruleUpdateRequired;

    private Set<String> updatedSteps;

    private Set<String> updatedRules;

    /**
     * The mxGraph model of the saved campaign structure, held exactly as the builder received it.
     */
    private mxGraphModel savedCampaignMxGraphModel;

    public Run getRun() {
        return run;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public Map<String, Campaign> getCampaigns() {
        return campaigns;
    }

    public Map<String, BusinessRule> getRules() {
        return rules;
    }

    public Map<String, CampaignMap> getCampaignMaps() {
        return campaignMaps;
    }

    public boolean isRuleUpdateRequired() {
        return ruleUpdateRequired;
    }

    public Set<String> getUpdatedSteps() {
        return updatedSteps;
    }

    public Set<String> getUpdatedRules() {
        return updatedRules;
    }

    public mxGraphModel getSavedCampaignMxGraphModel() {
        return savedCampaignMxGraphModel;
    }

    /**
     * Each field is copied from the builder as a plain reference. Later calls on the same builder
     * do not change an already built context.
     */
    private WorkFlowContext(Builder builder) {
        run = builder.run;
        campaign = builder.campaign;
        campaigns = builder.campaigns;
        campaignMaps = builder.campaignMaps;
        rules = builder.rules;
        ruleUpdateRequired = builder.ruleUpdateRequired;
        updatedSteps = builder.updatedSteps;
        updatedRules = builder.updatedRules;
        savedCampaignMxGraphModel = builder.savedCampaignMxGraphModel;
    }

    /**
     * This is the only way to create a context, because the constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Each setter returns the builder for chaining, and none of them validate. build therefore
     * accepts any combination of missing values.
     */
    public static final class Builder {
        private Run run;
        private Campaign campaign;
        private Map<String, Campaign> campaigns;
        private Map<String, BusinessRule> rules;
        private Map<String, CampaignMap> campaignMaps;
        private boolean ruleUpdateRequired;
        private Set<String> updatedSteps;
        private Set<String> updatedRules;
        private mxGraphModel savedCampaignMxGraphModel;

        private Builder() {
        }

        public Builder run(Run val) {
            run = val;
            return this;
        }

        public Builder campaign(Campaign val) {
            campaign = val;
            return this;
        }

        public Builder campaigns(Map<String, Campaign> val) {
            campaigns = val;
            return this;
        }

        public Builder rules(Map<String, BusinessRule> val) {
            rules = val;
            return this;
        }

        public Builder campaignMaps(Map<String, CampaignMap> val) {
            campaignMaps = val;
            return this;
        }

        public Builder isRuleUpdateRequired(boolean val) {
            ruleUpdateRequired = val;
            return this;
        }

        public Builder updatedSteps(Set<String> val) {
            updatedSteps = val;
            return this;
        }

        public Builder updatedRules(Set<String> val) {
            updatedRules = val;
            return this;
        }

        public Builder savedCampaignMxGraphModel(mxGraphModel val) {
            savedCampaignMxGraphModel = val;
            return this;
        }

        /**
         * Every call creates a new context from the builder's current values, so one builder can
         * produce several contexts.
         */
        public WorkFlowContext build() {
            return new WorkFlowContext(this);
        }
    }
}
