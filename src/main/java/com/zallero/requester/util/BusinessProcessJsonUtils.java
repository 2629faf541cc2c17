package com.zallero.requester.util;

import java.util.Map;

import com.zallero.requester.model.StepDescription;

/**
 * Reads the JSON forms kept on business processes.
 */
public final class BusinessProcessJsonUtils {

    private BusinessProcessJsonUtils() {
    }

    /**
     * @param stepDescription the step descriptions of a process as JSON, keyed by campaign uuid; may be null or empty
     * @return the step descriptions by campaign uuid; empty for a null or empty text
     */
    public static Map<String, StepDescription> getStepDescriptionMap(String stepDescription) {
        // Parsing, and the handling of null, empty and malformed text, are all left to
        // StepDescription.fromJson.
        return StepDescription.fromJson(stepDescription);
    }
}
