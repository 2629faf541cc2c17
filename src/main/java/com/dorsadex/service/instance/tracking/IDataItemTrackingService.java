/*
 * Contract for creating data-item trackers for runs, logging tracked hit submissions, and checking
 * whether a campaign structure turns tracking on.
 */
package com.dorsadex.service.instance.tracking;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.model.Run;
import com.dorsadex.model.instance.tracking.DataItemTracker;

/**
 * Interface for data tracking
 */
public interface IDataItemTrackingService {
	DataItemTracker createTracker(Run run);

	void logHitSubmission(HitSubmissionDataItem dataItem);

	boolean isTrackingActivated(CampaignStructure campaignStructure);
}
