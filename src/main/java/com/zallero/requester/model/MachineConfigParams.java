package com.zallero.requester.model;

import com.zallero.dorsadex.utils.gson.GsonUtils;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameter values of a machine config.
 */
public class MachineConfigParams {

	private Map<String, Object> values = new HashMap<>();

	/**
	 * Reads the parameter values from the config's JSON parameters; blank JSON leaves no values.
	 */
	public void populateFromJson(String json) {
		// Cleared first, so a second call replaces the values rather than merging into them.
		values.clear();
		if (json != null && !json.trim().isEmpty()) {
			Map<String, Object> parsed = GsonUtils.GSON.fromJson(json, GsonUtils.TYPE_MAP_STRING_OBJECT);
			// A JSON null literal parses to null, which leaves the map empty.
			if (parsed != null) {
				values.putAll(parsed);
			}
		}
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
