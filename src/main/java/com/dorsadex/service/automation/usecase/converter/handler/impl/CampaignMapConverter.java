/*
 * Builds a CampaignMap from a CampaignMapDTO by copying the deleted flag, block size, and step
 * index and position, and sets a uuid from UUIDUtils. Lists map in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.CampaignMap;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.CampaignMapDTO;

import java.util.List;
import java.util.stream.Collectors;

public class CampaignMapConverter implements IConverter<CampaignMapDTO, CampaignMap> {
    @Override
    public CampaignMap convert(CampaignMapDTO campaignMapDTO) {
        CampaignMap campaignMap = new CampaignMap();
        campaignMap.setDeleted(campaignMapDTO.isDeleted());
        campaignMap.setBlockSize(campaignMapDTO.getBlockSize());
        campaignMap.setStepIndex(campaignMapDTO.getStepIndex());
        campaignMap.setStepPosition(campaignMapDTO.getStepPosition());
        // The uuid is the one value not read from the DTO.
        campaignMap.setUuid(UUIDUtils.generateUUID());
        return campaignMap;
    }

    @Override
    public List<CampaignMap> convert(List<CampaignMapDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
