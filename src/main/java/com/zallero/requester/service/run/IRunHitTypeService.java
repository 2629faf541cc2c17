/*
 * Handles HIT types per run and crowd: returns a type token for a run, removes non-actual types
 * for a run id, and updates a crowd's type for a run.
 */
package com.zallero.requester.service.run;

import com.zallero.requester.model.Run;
import com.zallero.dorsadex.model.mes.Crowd;

public interface IRunHitTypeService {

	String getOrCreateHitType(Run run, Crowd crowd, boolean publicable, boolean updateToken);

	void removeNonActualTypes(long runId);

	void updatedRunHitTypeForCrowd(Long runId, Crowd crowd, boolean publicable);

}
