package com.dorsadex.utils.datastore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Naming rules of the data store tables in the PostgreSQL data-store database. Table and column
 * names are always written quoted, so the case the user chose is kept.
 */
public final class DataStoreUtils {

	/** PostgreSQL cuts identifiers at 63 characters. */
	public static final int MAX_IDENTIFIER_LENGTH = 63;

	private static final String QUOTE = "\"";

	private static final String ID_COLUMN_SUFFIX = "_id";

	private static final String SOFT_DELETE_SUFFIX = "_deleted_";

	private static final String NAME_DATE_PATTERN = "yyyyMMdd_HHmmss";

	private static final String SOFT_DELETE_DATE_PATTERN = "yyyyMMddHHmmss";

	private static final Pattern NON_WORD_CHARACTERS = Pattern.compile("\\W");

	private static final Pattern DATA_STORE_NAME = Pattern.compile("[\\w\\- ]+");

	private static final Pattern COLUMN_NAME = Pattern.compile("\\w+");

	public enum ColumnValidationResult {
		VALID, EMPTY, TOO_LONG, INVALID_CHARACTERS
	}

	private DataStoreUtils() {
	}

	/**
	 * @return the quoted table name of the data store
	 */
	public static String getDataStoreTableName(String dataStoreName) {
		return escapeValue(dataStoreName);
	}

	/**
	 * @return the name of the serial key column of the data store, quoted when {@code escaped}
	 */
	public static String getIdColumnName(String dataStoreName, boolean escaped) {
		// The name is cut to 60 characters so the id column stays within 63, e.g. a 70-character
		// name keeps its first 60 plus "_id".
		String idColumn = StringUtils.left(dataStoreName, MAX_IDENTIFIER_LENGTH - ID_COLUMN_SUFFIX.length())
				+ ID_COLUMN_SUFFIX;
		return escaped ? escapeValue(idColumn) : idColumn;
	}

	public static String escapeValue(String value) {
		// Quotes inside the value are not doubled. Data store names accepted by
		// validateDataStoreName contain none.
		return QUOTE + value + QUOTE;
	}

	/**
	 * Removes the quotes {@link #escapeValue(String)} adds; a value without them is returned as is.
	 */
	public static String unescapeValue(String value) {
		// A value shorter than 2, such as a lone quote, is returned as is.
		if (value != null && value.length() >= 2 && value.startsWith(QUOTE) && value.endsWith(QUOTE)) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * The name a deleted data store's table is renamed to. It holds the current second, so a name
	 * that is taken is free again a second later.
	 */
	public static String getNameForSoftDelete(String dataStoreName) {
		// The suffix is 9 + 14 = 23 characters, so the name is cut to 40. A new format per call,
		// since SimpleDateFormat is not thread-safe.
		String suffix = SOFT_DELETE_SUFFIX + new SimpleDateFormat(SOFT_DELETE_DATE_PATTERN).format(new Date());
		return StringUtils.left(dataStoreName, MAX_IDENTIFIER_LENGTH - suffix.length()) + suffix;
	}

	public static String replaceNonWordCharacters(String name) {
		// Each non-word character becomes one '_': "a-b c" gives "a_b_c". \W also matches
		// non-ASCII letters, so "é" gives "_".
		return NON_WORD_CHARACTERS.matcher(name).replaceAll("_");
	}

	/**
	 * A data store name made of the given title and the date, for example {@code Results_20240131_154500}.
	 */
	public static String generateDataStoreName(String name, Date date) {
		// Not cut: the result is 16 characters longer than the cleaned name, so names over 44
		// characters fail the 60-character limit of validateDataStoreName.
		return replaceNonWordCharacters(name) + "_" + new SimpleDateFormat(NAME_DATE_PATTERN).format(date);
	}

	/**
	 * @return 0 when the name can be used, else the number of the failed rule: 1 empty, 2 too
	 *         long, 3 characters other than letters, digits, '_', '-' and spaces
	 */
	public static int validateDataStoreName(String dataStoreName) {
		if (StringUtils.isBlank(dataStoreName)) {
			return 1;
		}
		// 60 characters leave room for "_id" within 63.
		if (dataStoreName.length() > MAX_IDENTIFIER_LENGTH - ID_COLUMN_SUFFIX.length()) {
			return 2;
		}
		// \w is ASCII only here, so names with non-ASCII letters fail with 3.
		if (!DATA_STORE_NAME.matcher(dataStoreName).matches()) {
			return 3;
		}
		return 0;
	}

	/**
	 * A column name is in answer-code form: letters, digits and '_' only, so it can stand unquoted
	 * in a selection.
	 */
	public static ColumnValidationResult validateColumnName(String columnName) {
		if (StringUtils.isBlank(columnName)) {
			return ColumnValidationResult.EMPTY;
		}
		// Up to the full 63, since no suffix is added to column names.
		if (columnName.length() > MAX_IDENTIFIER_LENGTH) {
			return ColumnValidationResult.TOO_LONG;
		}
		if (!COLUMN_NAME.matcher(columnName).matches()) {
			return ColumnValidationResult.INVALID_CHARACTERS;
		}
		return ColumnValidationResult.VALID;
	}
}
