package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignStructure;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Campaigns and their chains of versions, in which one version is marked last in chain; the
 * lookups here mostly skip deleted campaigns and look at runs, structures and titles.
 */
public interface ICampaignRepository extends IGenericRepository<Campaign, Long> {

    /**
     * The composite structures whose XML names the task with the given campaign UUID.
     */
    List<CampaignStructure> findStructuresContainingTask(String campaignUuid);

    /**
     * Id and title of the campaigns matching the criteria that have a completed run, by title.
     */
    Map<Long, String> getFilteredIdTitleMapWithCompletedRun(SimpleCriteriaBuilder criteria);

    /**
     * Moves the last-in-chain marker of the campaign to the latest other non-deleted version of
     * its chain.
     */
    void markCampaignAsLatestInsteadOfDeleted(Campaign campaign);

    /**
     * The latest non-deleted campaign of the question, or null.
     */
    Campaign getLatestByQuestionId(Long questionId);

    /**
     * The active, non-deleted campaigns matching the criteria that are the last version of their
     * chain and have runs.
     */
    List<Campaign> getActiveNotEmptyAndLastInChain(SimpleCriteriaBuilder criteria);

    /**
     * The non-deleted campaigns that run the machine config with the given UUID.
     */
    List<Campaign> findByConfigUuid(String configUuid);

    /**
     * Campaign title by run UUID.
     */
    Map<String, String> findCampaignTitlesByRunUUIDs(String... runUuids);

    /**
     * The campaign structure of the campaign with this id.
     */
    CampaignStructure getCampaignStructure(Long campaignId);

    /**
     * True when the campaign has a run on the sandbox (true) or the production (false)
     * environment.
     */
    boolean hasRunsOnEnvironment(Long campaignId, boolean sandbox);

    /**
     * The UUID of the latest root run of the campaign, or null.
     */
    String getLastRootRunUuid(long campaignId);

    /**
     * Gives the first campaign the second UUID and the second campaign the first one.
     */
    void swapUuids(Long campaignId1, String uuid1, Long campaignId2, String uuid2);

    /**
     * The non-deleted campaigns matching the criteria, with the category of their work setting.
     */
    List<ProcessDesignerCampaignDto> loadCampaignsForDesigner(SimpleCriteriaBuilder criteria);

    /**
     * Title and UUID by id of the campaigns matching the criteria that have a run.
     */
    Map<Long, Pair<String, String>> getIdTitleMapWithRun(SimpleCriteriaBuilder criteria);
}
