package com.zallero.requester.service.project;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.CampaignOverwriteChangeSet;
import com.zallero.requester.service.project.dto.OverwritingImportResults;
import com.zallero.requester.service.project.dto.ProcessMatch;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Supports importing a packaged campaign over an existing one, replacing its steps, chains and
 * runs.
 */
public interface IOverwritingPackageImportService {

    /**
     * Finds project campaigns referred by the packaged campaign's steps that will be overwritten on import.
     *
     * @param source Project deserialized from package archive
     * @param packagedCampaignId id of the packaged campaign whose steps are considered.
     * @return Collection of project campaigns that will be switched on import.
     */
    Collection<Campaign> findOverwrittenStepCampaigns(Project source, Long packagedCampaignId);

    /**
     * Evaluates overwriting results of existing project.
     *
     * @param currentProject Existing project that represent current root state
     * @param packagedCampaignId packaged campaign id
     * @return results
     */
    OverwritingImportResults evaluateOverwritingImportResults(Project currentProject,
            Long packagedCampaignId);

    /**
     * Pairs the steps of the old campaign with the steps of the new one.
     */
    ProcessMatch matchProcesses(Campaign oldCampaign, Campaign newCampaign);

    /**
     * Collects chains used by the packaged campaign.
     */
    Map<String, Chain> getUsedComponents(final Campaign packagedCampaign);

    /**
     * Remove all runs related to removed steps.
     */
    void removeStepRuns(Set<String> deletedSteps);

    /**
     * Updates steps in business processes affected by overwriting the given campaign.
     */
    void updateAffectedBusinessProcessCampaignsByStepOverwrite(Long oldCampaignId);

    /**
     * Works out everything an overwrite would change, including chains, steps, switched campaigns,
     * runs and deleted steps, for the existing campaign id.
     */
    CampaignOverwriteChangeSet calculateChangeSetForCampaignOverwrite(Long existedCampaignId, Campaign newCampaign);
}
