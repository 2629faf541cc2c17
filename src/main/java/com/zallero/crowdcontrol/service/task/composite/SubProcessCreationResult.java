/*
 * Pairs the business rules produced for a sub-process, keyed by string, with the campaign
 * structure string, both held in final fields; toString prints both.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.requester.model.BusinessRule;

import java.util.Map;

public class SubProcessCreationResult {

    private final Map<String, BusinessRule> rules;
    private final String campaignStructure;

    /**
     * The second parameter is stored as campaignStructure.
     */
    public SubProcessCreationResult(Map<String, BusinessRule> rules, String campaign) {
        this.rules = rules;
        this.campaignStructure = campaign;
    }

    public Map<String, BusinessRule> getRules() {
        return rules;
    }

    public String getCampaignStructure() {
        return campaignStructure;
    }

    @Override
    public String toString() {
        return "SubProcessCreationResult [rules=" + rules + ", campaignStructure=" + campaignStructure + "]";
    }

}
