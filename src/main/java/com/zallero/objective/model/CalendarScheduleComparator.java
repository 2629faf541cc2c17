/*
 * Treats two pipe-separated value lists as equal (0) when both are non-null, have the same count
 * and every value of the first appears, ignoring case, in the second; otherwise returns 1.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The CalendarScheduleComparator - compares "|"-separated multi-values,
 * case-insensitively and regardless of order.<br/>
 */
public class CalendarScheduleComparator extends BaseAnswerComparator implements IAnswerComparator {

    /**
     * Escaped because String.split takes a regex, in which a bare pipe is an alternation of empty
     * patterns.
     */
    private static final String SEPARATOR = "\\|";

    @Override
    public void initialize(Map<String, Object> properties) {
    }

    @Override
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {
	if (inputFormFieldValue1 == null || inputFormFieldValue2 == null) {
	    return 1;
	}
	String[] values1 = inputFormFieldValue1.split(SEPARATOR);
	String[] values2 = inputFormFieldValue2.split(SEPARATOR);
	return compareValues(values1, values2);
    }

    private int compareValues(String[] values1, String[] values2) {
	// Counts must match, but duplicates are not paired: "a|a|b" against "a|b|b" gives 0, since
	// each left value is found on the right.
	if (values1.length == values2.length) {
	    List<String> listValues2 = new ArrayList<>();
	    for (String value : values2) {
		listValues2.add(value.toLowerCase());
	    }
	    for (String value : values1) {
		if (!listValues2.contains(value.toLowerCase()))
		    return 1;
	    }
	    return 0;
	} else
	    return 1;
    }
}
