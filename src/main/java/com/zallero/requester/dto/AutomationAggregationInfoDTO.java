package com.zallero.requester.dto;

import java.util.HashSet;
import java.util.Set;

/**
 * The automation state of a set of runs: the ids of the runs whose automation is in progress, is configured, has a
 * recommendation, and has a recommendation that is not empty.
 */
public class AutomationAggregationInfoDTO {

    /**
     * The sets are final and start empty, so they are never null. The getters hand out these same
     * sets, and callers fill them in place.
     */
    private final Set<Long> automationInProgress = new HashSet<>();
    private final Set<Long> automationConfigured = new HashSet<>();
    private final Set<Long> automationRecommendationExists = new HashSet<>();
    /**
     * A run id may sit in several sets at once; nothing here keeps them apart.
     */
    private final Set<Long> automationRecommendationNotEmpty = new HashSet<>();

    public Set<Long> getAutomationInProgress() {
        return automationInProgress;
    }

    public Set<Long> getAutomationConfigured() {
        return automationConfigured;
    }

    public Set<Long> getAutomationRecommendationExists() {
        return automationRecommendationExists;
    }

    public Set<Long> getAutomationRecommendationNotEmpty() {
        return automationRecommendationNotEmpty;
    }
}
