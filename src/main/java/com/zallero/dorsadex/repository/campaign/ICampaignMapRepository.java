package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CampaignMap;

import java.util.List;

public interface ICampaignMapRepository extends IGenericRepository<CampaignMap, Long> {

    /**
     * True when the business process campaign has no join step.
     */
    boolean isStateless(long parentCampaignId);

    /**
     * The non-deleted steps of the business process campaign whose business rule holds the join
     * flag.
     */
    List<CampaignMap> findJoinSteps(long parentCampaignId, String joinFlag);
}
