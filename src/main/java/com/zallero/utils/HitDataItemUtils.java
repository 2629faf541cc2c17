package com.zallero.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;

/**
 * Helpers for the data items of a hit.
 */
public final class HitDataItemUtils {

	private HitDataItemUtils() {
	}

	/**
	 * @return the values of all the items by name, a later item's value replacing an earlier one's;
	 *         the map can be changed by the caller
	 */
	public static Map<String, String> itemsToValuesMap(List<HitSubmissionDataItem> items) {
		Map<String, String> values = new LinkedHashMap<>();
		if (items != null) {
			for (HitSubmissionDataItem item : items) {
				for (HitSubmissionDataItemValue value : item.getValues()) {
					// A repeated name takes the later value but keeps the position where it was
					// first added.
					values.put(value.getName(), value.getValue());
				}
			}
		}
		return values;
	}
}
