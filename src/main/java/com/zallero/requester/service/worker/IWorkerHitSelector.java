/*
 * Selects the hit a worker previews, given campaign, requester hit id and sandbox flag.
 */
package com.zallero.requester.service.worker;

import com.zallero.requester.model.AwsHit;

public interface IWorkerHitSelector {
    AwsHit findHitForPreview(String mturkWorkerId, String campaignId, String requesterHitId, boolean isSandbox);
}
