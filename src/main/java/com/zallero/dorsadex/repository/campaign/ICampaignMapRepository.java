package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CampaignMap;

import java.util.List;

/**
 * Campaign maps, the steps of a business process campaign.
 */
public interface ICampaignMapRepository extends IGenericRepository<CampaignMap, Long> {

    /**
     * True when the step is streamed or a sub-end, so that its records pass on without their
     * results being written at the step.
     */
    boolean isStateless(long campaignMapId);

    /**
     * The non-deleted steps of the business process campaign whose business rule holds the join
     * flag.
     */
    List<CampaignMap> findJoinSteps(long parentCampaignId, String joinFlag);
}
