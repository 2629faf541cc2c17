/*
 * Counts processing attempts per HIT and reports attempt ceilings by MES HIT id, internal HIT id
 * or run, with a default ceiling as well.
 */
package com.zallero.requester.service.run;

import com.zallero.requester.model.Run;

public interface IRunRecordProcessingRetryService {

	void incrementAttempt(Long hitId);

	void incrementAttemptToMax(Long hitId);

	int getMaximumProcessingCount(String mesHitId);

	int getMaximumProcessingCount(Long hitId);

	int getMaximumProcessingCount(Run run);

	/**
	 * Takes the same Long argument as getMaximumProcessingCount(Long), so the distinct name is
	 * what lets callers pick this lookup.
	 */
	int getMaximumProcessingCountByHitId(Long hitId);

	int getDefaultMaximumProcessingCount();

}
