package com.zallero.requester.service.question;

import com.zallero.model.HitSubmissionDataItem;

/**
 * Provider of the data and corresponding row numbers by passed row(index) no    
 */
public interface IHitItemProvider {

	/**
	 * Returns the item for a running row index across all HITs.
	 */
	HitSubmissionDataItem getItemByIndex(int index);

	boolean isEmpty();
}
