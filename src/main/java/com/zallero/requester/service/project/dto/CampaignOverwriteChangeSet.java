/*
 * Mutable accumulator of maps and sets for chains, steps, campaigns, runs and version UUIDs. Every
 * collection starts empty, so a getter returns null only after a setter was given null. Getters
 * hand out the live collections, so callers fill them in place and every holder of a reference
 * sees later additions. IChainService.updateChainVersionToPackageVersion takes this type as a
 * parameter, and IOverwritingPackageImportService.calculateChangeSetForCampaignOverwrite returns
 * it.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Chain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Store changes made by overwriting one of the campaigns in the process 
 * version.
 *
 */
public class CampaignOverwriteChangeSet {
    
    private Map<String, Chain> overwrittenChains = new HashMap<String, Chain>();
    
    private Map<String, String> overwrittenSteps = new HashMap<>();
    
    /**
     * Keyed by Campaign objects, so lookups depend on Campaign's equals and hashCode.
     */
    private Map<Campaign, Campaign> switchedCampaigns = new HashMap<Campaign, Campaign>();

    /**
     * A HashSet, so duplicate chains are judged by Chain's equals and hashCode.
     */
    private Set<Chain> chainsWithUpdatedVersion = new HashSet<>();
    
    /**
     * Duplicates are judged by RunSwitchInfo's equals and hashCode.
     */
    private Set<RunSwitchInfo> switchedRuns = new HashSet<RunSwitchInfo>();
    
    private Map<String, String> switchedStepCampaignIndex = new HashMap<>();
    
    private Set<String> deletedSteps = new HashSet<String>();
    
    /**
     * No setter exists; this set is filled only by adding to the instance that
     * getVersionUuidsToReset returns.
     */
    private Set<String> versionUuidsToReset = new HashSet<String>();

    public Map<String, Chain> getOverwrittenChains() {
        return overwrittenChains;
    }

    public void setOverwrittenChains(Map<String, Chain> overwrittenChains) {
        this.overwrittenChains = overwrittenChains;
    }

    public Map<String, String> getOverwrittenSteps() {
        return overwrittenSteps;
    }

    public void setOverwrittenSteps(Map<String, String> overwrittenSteps) {
        this.overwrittenSteps = overwrittenSteps;
    }

    public Map<Campaign, Campaign> getSwitchedCampaigns() {
        return switchedCampaigns;
    }

    public void setSwitchedCampaigns(Map<Campaign, Campaign> switchedCampaigns) {
        this.switchedCampaigns = switchedCampaigns;
    }

    public Set<Chain> getChainsWithUpdatedVersion() {
        return chainsWithUpdatedVersion;
    }

    public void setChainsWithUpdatedVersion(Set<Chain> chainsWithUpdatedVersion) {
        this.chainsWithUpdatedVersion = chainsWithUpdatedVersion;
    }
    
    public Set<RunSwitchInfo> getSwitchedRuns() {
        return switchedRuns;
    }

    public void setSwitchedRuns(Set<RunSwitchInfo> switchedRuns) {
        this.switchedRuns = switchedRuns;
    }

    public Set<String> getDeletedSteps() {
        return deletedSteps;
    }

    public void setDeletedSteps(Set<String> deletedSteps) {
        this.deletedSteps = deletedSteps;
    }

    public Map<String, String> getSwitchedStepCampaignIndex() {
        return switchedStepCampaignIndex;
    }

    public void setSwitchedStepCampaignIndex(Map<String, String> switchedStepCampaignIndex) {
        this.switchedStepCampaignIndex = switchedStepCampaignIndex;
    }

    public Set<String> getVersionUuidsToReset() {
        return versionUuidsToReset;
    }

    /**
     * Prints only overwrittenChains, switchedCampaigns and chainsWithUpdatedVersion, the last
     * under the label affectedChains; the other collections are left out.
     */
    @Override
    public String toString() {
        return "CampaignOverwriteChangeSet [overwrittenChains=" + overwrittenChains + ", switchedCampaigns="
                + switchedCampaigns + ", affectedChains=" + chainsWithUpdatedVersion + "]";
    }

}
