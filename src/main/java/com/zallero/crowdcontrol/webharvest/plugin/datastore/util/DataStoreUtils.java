package com.zallero.crowdcontrol.webharvest.plugin.datastore.util;

/**
 * Query helpers of the data store plugin.
 */
public final class DataStoreUtils {

	private static final String THIS_PLACEHOLDER = "@this";

	private DataStoreUtils() {
	}

	/**
	 * @return the query with every {@code @this} replaced by the quoted table name of the data store
	 */
	public static String replaceQueryPlaceholders(String query, String dataStoreName) {
		// String.replace does no regex matching and replaces every occurrence; a null query throws
		// NullPointerException.
		return query.replace(THIS_PLACEHOLDER,
				com.dorsadex.utils.datastore.DataStoreUtils.getDataStoreTableName(dataStoreName));
	}
}
