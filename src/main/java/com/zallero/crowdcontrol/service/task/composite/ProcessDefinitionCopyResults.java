/*
 * Holds the outcome of cloning a process: the cloned process campaign and the cloned step
 * campaigns keyed by string, from which a map from each key to the new UUID is derived.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.requester.model.Campaign;

import java.util.HashMap;
import java.util.Map;

public class ProcessDefinitionCopyResults {

    private Campaign clonedProcess;
    /**
     * Starts as an empty map, so getReplacedStepCampaignUuids returns an empty map until entries
     * are added or the map is replaced.
     */
    private Map<String, Campaign> clonedStepCampaigns = new HashMap<String, Campaign>();

    /**
     * Builds a new map on each call, from each key to the UUID of its cloned campaign; for
     * example, key a mapped to a campaign with UUID b yields a to b.
     */
    public Map<String, String> getReplacedStepCampaignUuids() {
        Map<String, String> replacedMap = new HashMap<String, String>();
        for (Map.Entry<String, Campaign> currentEntry : clonedStepCampaigns.entrySet()) {
            replacedMap.put(currentEntry.getKey(), currentEntry.getValue().getUuid());
        }
        return replacedMap;
    }

    public Campaign getClonedProcess() {
        return clonedProcess;
    }

    public void setClonedProcess(Campaign clonedCampaign) {
        this.clonedProcess = clonedCampaign;
    }

    public Map<String, Campaign> getClonedStepCampaigns() {
        return clonedStepCampaigns;
    }

    public void setClonedStepCampaigns(Map<String, Campaign> clonedStepCampaigns) {
        this.clonedStepCampaigns = clonedStepCampaigns;
    }

}
