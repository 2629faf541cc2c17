package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares two answers as trimmed, case-insensitive text that may differ by a number of edits up
 * to the given percentage of the longer answer. Returns 0 on a match, and nonzero otherwise.
 */
public class LevenshteinComparator extends BaseAnswerComparator implements IAnswerComparator {

    private final int maxDifferencePercent;

    public LevenshteinComparator(int maxDifferencePercent) {
        this.maxDifferencePercent = maxDifferencePercent;
    }

    @Override
    public void initialize(Map<String, Object> properties) {
    }

    @Override
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {
        if (inputFormFieldValue1 == null) {
            // Both null gives 1: two missing answers do not match.
            return inputFormFieldValue2 == null ? 1 : -1;
        }
        if (inputFormFieldValue2 == null) {
            return 1;
        }
        String first = inputFormFieldValue1.trim().toLowerCase();
        String second = inputFormFieldValue2.trim().toLowerCase();
        int distance = StringUtils.getLevenshteinDistance(first, second);
        int longest = Math.max(first.length(), second.length());
        // Matches when the edits are at most the percentage of the longer length. For kitten and
        // sitting, 3 edits on 7 characters match at 50% (300 <= 350) but not at 40% (300 > 280).
        // Two empty answers always match.
        boolean match = distance * 100 <= longest * maxDifferencePercent;
        int result = match ? 0 : (first.compareTo(second) < 0 ? -1 : 1);
        // Only non-null pairs are recorded, with the second value as the answer.
        addAnswerCompareStatisticsItem(inputFormFieldName, inputFormFieldValue2, false, match);
        return result;
    }
}
