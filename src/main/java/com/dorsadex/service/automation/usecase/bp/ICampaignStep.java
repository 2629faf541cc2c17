/*
 * Contract for building one campaign map from a context holding a relative path and shared
 * properties.
 */
package com.dorsadex.service.automation.usecase.bp;

import com.zallero.requester.model.CampaignMap;
import com.dorsadex.service.automation.usecase.model.context.CampaignMapContext;

public interface ICampaignStep {

    CampaignMap createStepCampaignMap(CampaignMapContext context);

}
