/*
 * Points every campaign map of an automation campaign back to the original campaign. It writes the
 * original campaign's uuid into each map's automatedCampaignUuid, overwrites the previous value
 * and logs the old and new values at debug level.
 */
package com.zallero.requester.service.automation.util;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomationUtil {

	private static final Logger logger = LoggerFactory.getLogger(AutomationUtil.class);

	private AutomationUtil(){}

	public static void addAutomatedCampaignUuidToCampaignMaps(final Campaign originalCampaign, final Campaign automationCampaign) {
		String originalCampaignUuid = originalCampaign.getUuid();
		for (CampaignMap campaignMap : automationCampaign.getCampaignMaps()) {
			logger.debug("Original campaign uuid: {}", originalCampaignUuid);
			logger.debug("Old automatedCampaignUuid: {}", campaignMap.getAutomatedCampaignUuid());
			campaignMap.setAutomatedCampaignUuid(originalCampaignUuid);
			logger.debug("New automatedCampaignUuid: {}", originalCampaignUuid);
		}
	}
}
