/*
 * Builds a Campaign from a CampaignDTO by copying its settings, status, and stream and gold
 * options. It then stamps the campaign with a uuid and a creation date that are made at conversion
 * time rather than read from the DTO. Lists convert element by element in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.CampaignDTO;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class CampaignConverter implements IConverter<CampaignDTO, Campaign> {
    @Override
    public Campaign convert(CampaignDTO campaignDTO) {
        Campaign campaign = new Campaign();
        campaign.setActive(campaignDTO.isActive());
        campaign.setCompositeCampaignVersion(campaignDTO.getCompositeCampaignVersion());
        campaign.setDescription(campaignDTO.getDescription());
        campaign.setExecutingType(campaignDTO.getExecutingType());
        campaign.setGoldBucketBlockSize(campaignDTO.getGoldBucketBlockSize());
        campaign.setGoldSource(campaignDTO.getGoldSource());
        campaign.setGoldType(campaignDTO.getGoldType());
        campaign.setModeration(campaignDTO.isModeration());
        campaign.setOrigination(campaignDTO.getOrigination());
        campaign.setRequiresData(campaignDTO.isRequiresData());
        campaign.setStatus(campaignDTO.getStatus());
        campaign.setStreamComplexRunThreshold(campaignDTO.getStreamComplexRunThreshold());
        campaign.setStreamTimeInterval(campaignDTO.getStreamTimeInterval());
        campaign.setStreamTimeIntervalValue(campaignDTO.getStreamTimeIntervalValue());
        campaign.setStreamValueType(campaignDTO.getStreamValueType());
        campaign.setTitle(campaignDTO.getTitle());
        campaign.setType(campaignDTO.getType());
        campaign.setValidWorkflow(campaignDTO.isValidWorkflow());
        campaign.setWorkSettingBase(campaignDTO.isWorkSettingBase());
        // Uuid and creation date are the only values not taken from the DTO, so converting the
        // same DTO twice gives two campaigns whose dates reflect when each call ran.
        campaign.setUuid(UUIDUtils.generateUUID());
        // new Date() captures the current time of this call, so in a list conversion each campaign
        // gets its own timestamp, taken in sequence.
        campaign.setCreatioDate(new Date());
        return campaign;
    }

    @Override
    public List<Campaign> convert(List<CampaignDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
