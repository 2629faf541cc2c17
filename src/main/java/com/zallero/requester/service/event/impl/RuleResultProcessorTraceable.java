/*
 * Answers outcome checks on rule-result processing by returning the given flag, inverting it, or
 * testing whether a set is non-empty.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.requester.service.event.IRuleResultProcessorTraceable;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class RuleResultProcessorTraceable
    implements
    IRuleResultProcessorTraceable {

    /**
     * A null set throws NullPointerException here and in isFailedRejectionsNotEmpty.
     */
    @Override
    public boolean isFailedApprovalsNotEmpty(Set<String> failedApprovals) {
        return !(failedApprovals.isEmpty());
    }

    @Override
    public boolean isRetractionPerformed(boolean retractionPerformed) {
        return retractionPerformed;
    }

    @Override
    public boolean isFailedRejectionsNotEmpty(Set<String> failedRejections) {
        return !(failedRejections.isEmpty());
    }

    @Override
    public boolean isHitCompletedWithErrors(boolean completed) {
        return completed;
    }

    /**
     * Inverts its argument: disposed false means disposal failed.
     */
    @Override
    public boolean isHitDisposeFailed(boolean disposed) {
        return !disposed;
    }
}
