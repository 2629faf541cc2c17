package com.zallero.crowdcontrol.util;

import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson that reads and writes the stored value of a filter item of a given type.
 */
public final class FilterGsonBuilder {

	/** Dates in filter values, as the filter forms send them. */
	public static final String DATE_FORMAT = "MM/dd/yyyy";

	private static final Gson DEFAULT = new GsonBuilder().create();
	/**
	 * Gson instances are thread-safe, so both are shared. The MM/dd/yyyy pattern keeps no time of
	 * day.
	 */
	private static final Gson DATE_TIME = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

	private FilterGsonBuilder() {
	}

	public static Gson create(FilterItemTypeEnum type) {
		// Any other type, including null, gets the default Gson.
		return type == FilterItemTypeEnum.DATE_TIME ? DATE_TIME : DEFAULT;
	}
}
