/*
 * Spring service that reads campaign map rows through the campaign map repository and answers
 * lookups by uuid, by owning or parent campaign, by statelessness and for join steps. It also
 * builds a step title index from the campaign's composite structure XML, which needs the separate
 * campaign repository. Persistence helpers inherited from the base service reach the same
 * repository through getRepository.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CampaignMapMeta;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.dorsadex.repository.campaign.ICampaignMapRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.utils.CampaignStructureUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CampaignMapService extends BaseService<CampaignMap, Long> implements ICampaignMapService {

    @Autowired
    private ICampaignMapRepository repository;

    @Autowired
    private ICampaignRepository campaignRepository;

    @Override
    @Transactional(readOnly = true)
    public CampaignMap getByUUID(String uuid, String... eagerAttributes) {
        return repository.getEager("uuid", uuid, eagerAttributes);
    }

    /**
     * Runs under the class-level read-write transaction because no method-level readOnly setting
     * overrides it; the same holds for findByParentCampaign.
     */
    @Override
    public List<CampaignMap> findByStepCampaign(Long campaignId) {
        return repository.findEager(CampaignMapMeta.campaign().id(), campaignId, "campaign");
    }

    @Override
    public List<CampaignMap> findByParentCampaign(Long campaignId) {
        // Differs from findByStepCampaign only in filtering on the parent's id instead of the
        // campaign's id; both ask for the campaign association to be loaded eagerly.
        return repository.findEager(CampaignMapMeta.parent().id(), campaignId, "campaign");
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> getStepTitleIndex(Long campaignId) {
        // Step titles are read from the campaign's stored composite structure XML rather than from
        // the campaign map rows, and come back keyed by step uuid.
        Campaign campaign = campaignRepository.getById(campaignId);
        String structureXml = campaign.getCompositeStructureXml();
        return CampaignStructureUtils.indexTaskNamesByStepUuid(structureXml);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isStateless(long campaignMapId) {
        return repository.isStateless(campaignMapId);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<CampaignMap> findBpJoinSteps(long processDefinitionId) {
        return repository.findJoinSteps(processDefinitionId, "RuleContext.JOIN_RULE");
    }

    @Override
    protected IGenericRepository<CampaignMap, Long> getRepository() {
        return repository;
    }
}
