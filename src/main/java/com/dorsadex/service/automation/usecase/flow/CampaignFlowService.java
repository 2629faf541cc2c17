/*
 * Turns a campaign DTO obtained through the generic service into a Campaign with a new
 * ChainVersion, without saving it. The repository is only held here and handed out through
 * getCampaignRepository; createCampaign never calls it.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.dorsadex.repository.campaign.impl.CampaignRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.CampaignDTO;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CampaignFlowService {

    private static final Logger logger = LoggerFactory.getLogger(CampaignFlowService.class);

    private final IGenericGenerateService<CampaignDTO, Campaign> campaignGenerateService;
    private final CampaignRepository campaignRepository;

    public CampaignFlowService(CampaignRepository campaignRepository) {
        this.campaignRepository = campaignRepository;
        this.campaignGenerateService = new GenericGenerateService<>(CampaignDTO.class);
    }

    public Campaign createCampaign(Path path) {
        CampaignDTO campaignDTO =  campaignGenerateService.processDTOObject(path);
        Campaign campaign = campaignGenerateService.processObject(campaignDTO);
        if (campaign != null) {
            // The version is always set to a new ChainVersion here, which replaces whatever the
            // conversion left in it.
            campaign.setVersion(new ChainVersion());
            return campaign;
        } else {
            // A null conversion result is only logged, so callers receive null and must check for
            // it.
            logger.error("Campaign cannot be created");
            return null;
        }
    }

    public CampaignRepository getCampaignRepository() {
        return campaignRepository;
    }
}
