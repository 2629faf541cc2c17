/*
 * Declares how the changes needed to replace one campaign with another are computed.
 */
package com.zallero.requester.service.project.overwrite;

import com.zallero.requester.model.Campaign;

public interface IOverwriteDeltaCalculationService {

    OverwriteDelta calculateDelta(Campaign oldCampaign, Campaign newCampaign);

}
