/*
 * Holds three submission counts in a value that cannot change after construction and can be
 * serialized: successful, failed and pending. Equality and hashing work by reflection over the
 * fields. Two instances built with the same three numbers, say (5, 2, 1), are therefore equal and
 * hash alike.
 */
package com.dorsadex.service.hit;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/** 
 * Data class for holding number of successfully, failed and pending Hit assignment submissions. 
 */ 
public class HitSubmissionStatistics implements Serializable {

    private final int successfulSubmissions;
    private final int failedSubmissions;
    private final int pendingSubmissions;

    public HitSubmissionStatistics(int successfulSubmissions, int failedSubmissions, int pendingSubmissions) {
        this.successfulSubmissions = successfulSubmissions;
        this.failedSubmissions = failedSubmissions;
        this.pendingSubmissions = pendingSubmissions;
    }


    public int getSuccessfulSubmissions() {
        return successfulSubmissions;
    }

    public int getFailedSubmissions() {
        return failedSubmissions;
    }

    public int getPendingSubmissions() {
        return pendingSubmissions;
    }

    @Override
    public String toString() {
        return "HitSubmissionStatistics [successfulSubmissions=" + successfulSubmissions + ", failedSubmissions="
                + failedSubmissions + ", pendingSubmissions=" + pendingSubmissions + "]";
    }

    @Override
    public int hashCode() {
        // Reflection covers each non-transient field, so a field added later takes part in both
        // hashCode and equals without further change.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

}
