/*
 * Provides worker statistics settings from placeholders with no defaults: a minimum answer count
 * for estimation, a default worker confidence and a confidence level, all returned as injected.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StatProperties {

    @Value("${min.worker.total.answers.threshold}")
    private int minAnswersForEstimation;

    @Value("${default.worker.confidence}")
    private double defaultWorkerConfidence;

    /**
     * No range check is made here on either double.
     */
    @Value("${confidence.level}")
    private double confidenceLevel;

    public int getMinAnswersForEstimation() {
        return minAnswersForEstimation;
    }

    public double getDefaultWorkerConfidence() {
        return defaultWorkerConfidence;
    }

    public double getConfidenceLevel() {
        return confidenceLevel;
    }
}
