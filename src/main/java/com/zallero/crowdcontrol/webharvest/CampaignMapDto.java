/*
 * Links a step campaign to its parent process by id and by uuid. All three fields are nullable and
 * independent.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Step of a business process: the step campaign and its parent process.
 */
public class CampaignMapDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the step itself. It is set separately from CampaignDto.campaignId, so the two can
	 * differ.
	 */
	private Long campaignId;
	/**
	 * Parent id and uuid are set separately, and nothing checks that they name the same process.
	 */
	private Long parentCampaignId;
	private String parentCampaignUuid;

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	public Long getParentCampaignId() {
		return parentCampaignId;
	}

	public void setParentCampaignId(Long parentCampaignId) {
		this.parentCampaignId = parentCampaignId;
	}

	public String getParentCampaignUuid() {
		return parentCampaignUuid;
	}

	public void setParentCampaignUuid(String parentCampaignUuid) {
		this.parentCampaignUuid = parentCampaignUuid;
	}
}
