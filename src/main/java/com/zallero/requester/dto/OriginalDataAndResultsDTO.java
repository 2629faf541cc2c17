/*
 * Groups one submission's original data with its results, confidences and estimated confidences,
 * each keyed by column name, together with the header names for the three result kinds. The four
 * maps are null until set, while the three header sets start empty and can be filled through their
 * getters.
 */
package com.zallero.requester.dto;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import com.zallero.model.HitSubmissionDataItemValue;

/**
 * The original data of one submission together with its results, confidences and estimated accuracies.
 */
public class OriginalDataAndResultsDTO {

    private String hitUUID;
    /**
     * The original values are HitSubmissionDataItemValue objects, unlike results and confidence,
     * which map column names to plain strings.
     */
    private Map<String, HitSubmissionDataItemValue> originalData;
    private Map<String, String> results;
    private Map<String, String> confidence;
    /**
     * The estimated confidences are Long values rather than the strings used in confidence.
     */
    private Map<String, Long> estimatedConfidence;
    /**
     * Each header set starts as an empty LinkedHashSet, so headers keep the order in which they
     * were first added. Adding one again is ignored: adding "a", "b", "a" leaves a, b. The setters
     * replace the set with whatever is passed, including null or a set with another order.
     */
    private Set<String> resultsHeaders = new LinkedHashSet<>();
    private Set<String> confidenceHeaders = new LinkedHashSet<>();
    private Set<String> estimatedConfidenceHeaders = new LinkedHashSet<>();

    public String getHitUUID() {
        return hitUUID;
    }

    public void setHitUUID(String hitUUID) {
        this.hitUUID = hitUUID;
    }

    public Map<String, HitSubmissionDataItemValue> getOriginalData() {
        return originalData;
    }

    public void setOriginalData(Map<String, HitSubmissionDataItemValue> originalData) {
        this.originalData = originalData;
    }

    public Map<String, String> getResults() {
        return results;
    }

    public void setResults(Map<String, String> results) {
        this.results = results;
    }

    public Map<String, String> getConfidence() {
        return confidence;
    }

    public void setConfidence(Map<String, String> confidence) {
        this.confidence = confidence;
    }

    public Map<String, Long> getEstimatedConfidence() {
        return estimatedConfidence;
    }

    public void setEstimatedConfidence(Map<String, Long> estimatedConfidence) {
        this.estimatedConfidence = estimatedConfidence;
    }

    public Set<String> getResultsHeaders() {
        return resultsHeaders;
    }

    public void setResultsHeaders(Set<String> resultsHeaders) {
        this.resultsHeaders = resultsHeaders;
    }

    public Set<String> getConfidenceHeaders() {
        return confidenceHeaders;
    }

    public void setConfidenceHeaders(Set<String> confidenceHeaders) {
        this.confidenceHeaders = confidenceHeaders;
    }

    public Set<String> getEstimatedConfidenceHeaders() {
        return estimatedConfidenceHeaders;
    }

    public void setEstimatedConfidenceHeaders(Set<String> estimatedConfidenceHeaders) {
        this.estimatedConfidenceHeaders = estimatedConfidenceHeaders;
    }
}
