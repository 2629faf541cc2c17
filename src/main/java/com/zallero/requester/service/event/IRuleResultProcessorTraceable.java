package com.zallero.requester.service.event;

import java.util.Set;

/**
 * Declares five boolean checks over rule result processing. Two take sets of failed ids and three
 * take a boolean flag, and each returns a boolean for the caller to branch on.
 */
public interface IRuleResultProcessorTraceable {

    boolean isFailedApprovalsNotEmpty(Set<String> failedApprovals);

    boolean isRetractionPerformed(boolean retractionPerformed);

    boolean isFailedRejectionsNotEmpty(Set<String> failedRejections);

    boolean isHitCompletedWithErrors(boolean hitCompletedWithError);

    boolean isHitDisposeFailed(boolean hitDisposeFailed);

}
