package com.zallero.requester.model.json;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Audit payload of a viewed campaign tab: the page it was opened from, the tab, and the campaign as stored, with
 * the steps of a composite campaign.
 */
public class JsonCampaignTab {

	private final String referer;

	private final String activeTab;

	private final Long campaignId;

	private final String campaignUuid;

	private final String campaignTitle;

	private final String compositeStructureXml;

	private final List<Step> steps = new ArrayList<>();

	/**
	 * The campaign must not be null. A null map list gives no steps, and null entries are skipped,
	 * so steps follows the iteration order of getCampaignMaps() without them.
	 */
	public JsonCampaignTab(String referer, String activeTab, Campaign campaign) {
		this.referer = referer;
		this.activeTab = activeTab;
		this.campaignId = campaign.getId();
		this.campaignUuid = campaign.getUuid();
		this.campaignTitle = campaign.getTitle();
		this.compositeStructureXml = campaign.getCompositeStructureXml();
		if (campaign.getCampaignMaps() != null) {
			for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
				if (campaignMap != null) {
					steps.add(new Step(campaignMap));
				}
			}
		}
	}

	/**
	 * One step of a composite campaign.
	 */
	private static class Step {

		private final String uuid;

		private final Integer stepIndex;

		private final Long campaignId;

		private final String campaignTitle;

		/**
		 * A map without a campaign keeps its uuid and index, with null campaign id and title.
		 */
		Step(CampaignMap campaignMap) {
			this.uuid = campaignMap.getUuid();
			this.stepIndex = campaignMap.getStepIndex();
			Campaign campaign = campaignMap.getCampaign();
			this.campaignId = campaign == null ? null : campaign.getId();
			this.campaignTitle = campaign == null ? null : campaign.getTitle();
		}
	}
}
