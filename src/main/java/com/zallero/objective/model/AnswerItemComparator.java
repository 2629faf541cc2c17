/*
 * Sorts answer items so the one with the highest confidence comes first. Ties go to the higher
 * estimated confidence.
 */
package com.zallero.objective.model;

import com.zallero.requester.model.AwsHitQuestionAnswerItem;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders answer items by confidence, highest first, then by estimated confidence.
 */
public class AnswerItemComparator implements Comparator<AwsHitQuestionAnswerItem>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(AwsHitQuestionAnswerItem first, AwsHitQuestionAnswerItem second) {
        // The arguments are swapped to sort in descending order: confidences 80 and 60 give
        // compare(60, 80) < 0, so the 80 item sorts first.
        int result = Integer.compare(second.getConfidence(), first.getConfidence());
        if (result == 0) {
            // This is reached only on equal confidence, and it is descending too. Items equal on
            // both keys compare as 0.
            result = Double.compare(second.getEstimatedConfidence(), first.getEstimatedConfidence());
        }
        return result;
    }
}
