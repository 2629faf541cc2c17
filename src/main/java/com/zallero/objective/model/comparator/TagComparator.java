/*
 * Compares comma-separated tag lists as unordered token sets, reusing MultivalueComparator with
 * trimming and case-insensitivity left at their defaults.
 */
package com.zallero.objective.model.comparator;

import java.util.Map;

public class TagComparator extends MultivalueComparator {

	private static final String TAG_SEPARATOR = ",";

	@Override
	public void initialize(Map<String, Object> properties) {
	}

	@Override
	public int compare(String inputFormFieldName,
			String inputFormFieldValue1, String inputFormFieldValue2) {
		// Forces the comma separator on every call, overriding any separator set earlier.
		super.setSeparator(TAG_SEPARATOR);
		return super.compare(inputFormFieldName, inputFormFieldValue1,
				inputFormFieldValue2);
	}
	

}
