/*
 * Declares three yes/no checks on a Run for joining and restarting composite steps.
 */
package com.zallero.objective;

import com.zallero.requester.model.Run;

public interface ICompositeStepsSplitJoinService {
    boolean isPassJoinStepsCondition(Run run);

    boolean isAfterJoinRun(Run run);

    boolean isReadyForRestart(Run run);

}
