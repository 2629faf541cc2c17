package com.zallero.requester.service.run;

import com.zallero.requester.model.Run;

/**
 * Handles a run once its work is finished; completion may end in failure.
 */
public interface IRunCompletionService {

	/**
	 * Method for handling run completion. It can cause run failure.
	 */
	void completeFinishedRun(Run run);

}
