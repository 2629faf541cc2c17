/*
 * Turns a set of crowd prices to and from a JSON string with the shared Gson instance, and chooses
 * the price for a crowd. find prefers a price tied to the crowd's id and falls back to the price
 * with no crowd id. single builds a one-entry set for callers that have only one price.
 */
package com.zallero.requester.model;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.gson.reflect.TypeToken;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.dorsadex.model.mes.Crowd;

/**
 * Crowd prices kept as JSON in a text column. A price without crowd id applies to every crowd.
 */
final class CrowdPrices {

	/**
	 * The anonymous TypeToken subclass keeps the Set<CrowdPrice> generic type at runtime, so Gson
	 * builds CrowdPrice elements and not plain maps.
	 */
	private static final Type SET_TYPE = new TypeToken<Set<CrowdPrice>>() {
	}.getType();

	private CrowdPrices() {
	}

	static Set<CrowdPrice> fromJson(String json) {
		// Null or blank input yields an empty mutable set rather than a parse error.
		if (json == null || json.trim().isEmpty()) {
			return new LinkedHashSet<>();
		}
		Set<CrowdPrice> prices = GsonUtils.GSON.fromJson(json, SET_TYPE);
		// Copied into a LinkedHashSet so the result is mutable and keeps Gson's order. A JSON
		// "null" gives null from Gson and ends as an empty set.
		return prices == null ? new LinkedHashSet<CrowdPrice>() : new LinkedHashSet<>(prices);
	}

	static String toJson(Set<CrowdPrice> prices) {
		// Null stays null, so a missing set clears the column instead of storing an empty array.
		return prices == null ? null : GsonUtils.GSON.toJson(prices, SET_TYPE);
	}

	static Set<CrowdPrice> single(double price) {
		// Collections.singleton is immutable, so callers cannot add to the returned set.
		return Collections.singleton(new CrowdPrice(null, price));
	}

	static CrowdPrice find(Set<CrowdPrice> prices, Crowd crowd) {
		CrowdPrice common = null;
		// Example: prices {null: 1.0, "A": 2.0} with crowd A return 2.0, and with crowd B or a
		// null crowd return 1.0. If several entries have no crowd id, the last one visited is the
		// fallback.
		for (CrowdPrice price : prices) {
			if (price.getCrowdId() == null) {
				common = price;
			} else if (crowd != null && price.getCrowdId().equals(crowd.getId())) {
				return price;
			}
		}
		return common;
	}

	static Double findPrice(Set<CrowdPrice> prices, Crowd crowd) {
		CrowdPrice price = find(prices, crowd);
		// Null when neither a matching nor a common price exists.
		return price == null ? null : price.getPrice();
	}
}
