/*
 * Declares how a campaign's step is turned into a DiffInfo, either for two campaigns or for one
 * campaign alone, and how its content is rendered as a string.
 */
package com.zallero.requester.service.difference;

import com.zallero.campaign.diff.DiffInfo;
import com.zallero.requester.model.Campaign;

public interface ICampaignStepDiffProvider {

	DiffInfo getStepDifference(Campaign campaign, Campaign campaign2);

	DiffInfo getStepDifference(Campaign yoursCampaign);

	String getContent(Campaign campaign);

}
