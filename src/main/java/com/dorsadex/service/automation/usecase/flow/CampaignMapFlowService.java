/*
 * Turns a campaign-map DTO obtained from a path into a CampaignMap through the generic service,
 * with no database access. A null result is logged and returned as null.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.CampaignMap;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.CampaignMapDTO;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CampaignMapFlowService {

    private static final Logger logger = LoggerFactory.getLogger(CampaignMapFlowService.class);

    /**
     * Holds the CampaignMap generic service. It is the class's only state and is built in the
     * constructor instead of being injected.
     */
    private final IGenericGenerateService<CampaignMapDTO, CampaignMap> campaignGenerateService;

    public CampaignMapFlowService() {
        this.campaignGenerateService = new GenericGenerateService<>(CampaignMapDTO.class);
    }

    public CampaignMap createCampaignMap(Path path) {
        CampaignMapDTO campaignMapDTO =  campaignGenerateService.processDTOObject(path);
        CampaignMap campaignMap = campaignGenerateService.processObject(campaignMapDTO);
        if (campaignMap != null) {
            return campaignMap;
        } else {
            logger.error("CampaignMap cannot be created");
            return null;
        }
    }
}
