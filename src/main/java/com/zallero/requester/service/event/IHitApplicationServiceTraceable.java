package com.zallero.requester.service.event;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;

/**
 * Declares boolean checks on hit processing. Each takes a flag, a hit or a run and returns a
 * boolean that the caller can branch on.
 */
public interface IHitApplicationServiceTraceable {

    boolean notExpiredHitEmptyAssignments(AwsHit hit);

    boolean isNotRelatedToMultipleCrowds(boolean relatedToMultipleCrowds);

    boolean shouldExit(boolean exitRequested, Run run);

    boolean isProcessFailed(boolean hitRuleProcessingFailed);

}
