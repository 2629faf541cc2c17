/*
 * Declares copying a run into a new run; CompositeCopyRunService implements it by building a draft
 * copy.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.requester.model.Run;

public interface ICompositeCopyRunService {

    Run copyRun(Run run);

}
