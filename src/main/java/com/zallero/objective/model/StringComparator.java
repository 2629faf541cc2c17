/*
 * Compares two form-field answers as text, ignoring case and surrounding whitespace, and records a
 * statistics item only when both values are present.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;

import java.util.Map;

public class StringComparator extends BaseAnswerComparator implements IAnswerComparator {

    @Override
    public void initialize(Map<String, Object> properties) {
    }

    @Override
    public int compare(String inputFormFieldName, final String inputFormFieldValue1, final String inputFormFieldValue2) {
        String first = inputFormFieldValue1;
        String second = inputFormFieldValue2;
        // Two nulls return 1, not 0, so a missing pair never counts as a match. A null second
        // value also returns 1 and a null first value returns -1, and none of these cases records
        // statistics.
        if (first == null && second == null) {
            return 1;
        } else if (first != null && second == null) {
            return 1;
        } else if (first == null && second != null) {
            return -1;
        } else {
            if (first != null) {
                first = first.trim();
            }
            if (second != null) {
                second = second.trim();
            }
            int result = first.compareToIgnoreCase(second);
            // The untrimmed second value is recorded, with the flag true only when the trimmed
            // texts are equal ignoring case, as with " Cat" and "cat".
            addAnswerCompareStatisticsItem(inputFormFieldName, inputFormFieldValue2, false, result == 0);
            return result;
        }

    }

}
