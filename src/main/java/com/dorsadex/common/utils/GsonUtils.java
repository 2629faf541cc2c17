package com.dorsadex.common.utils;

import com.google.gson.Gson;

/**
 * Gives the common modules the same Gson instance as the rest of the service layer.
 */
public final class GsonUtils {

	/**
	 * A shared reference, not a new Gson: one instance under both names.
	 */
	public static final Gson GSON = com.zallero.dorsadex.utils.gson.GsonUtils.GSON;

	private GsonUtils() {
	}
}
