package com.zallero.requester.service.campaign;

import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.service.IBaseService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Links between a parent composite campaign and its step campaigns.
 */
public interface ICampaignMapService extends IBaseService<CampaignMap, Long> {

    /**
     * The associations name the relations to load together with the map.
     */
    CampaignMap getByUUID(String uuid, String... associations);

    List<CampaignMap> findByStepCampaign(Long stepCampaignId);

    List<CampaignMap> findByParentCampaign(Long parentCampaignId);

    /**
     * Builds an index of step titles for the steps of the given parent campaign.
     */
    Map<String, String> getStepTitleIndex(Long parentCampaignId);

    /**
     * Get composite steps where the step component type is JOIN. This listing
     * does not include BP (Business Process) steps that aren't joins.
     *
     * @param parentCampaignId Parent composite campaign's id
     * @return Collection of campaign map objects
     */
    Collection<CampaignMap> findBpJoinSteps(long parentCampaignId);

    /**
     * Tells whether a particular BP campaign is stateless, based on whether it has JOIN steps
     * or not.
     */
    boolean isStateless(long parentCampaignId);
}
