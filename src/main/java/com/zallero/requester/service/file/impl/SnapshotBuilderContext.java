/*
 * Holds the mutable parameters shared during snapshot building in one map keyed by the string
 * constants below. The constructor seeds defaults for the batch index, the record count, the
 * data-only, skip-content and select-columns flags, and both column lists, so those keys exist
 * from the start. getParameters hands out the live map, so every holder of a context sees each
 * change. equals and hashCode follow the map's contents, so a context's hash changes whenever a
 * parameter does.
 */
package com.zallero.requester.service.file.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains parameters used in snapshot building process<br/>
 * All parameters are stored in HashMap object <code>parameters</code>
 * 
 * @see #parameters
 *
 */
public class SnapshotBuilderContext {

	/**
	 * Key used to store submission results.
	 */
	public static final String PARAM_SUBMISSION_RESULTS = "submissionResults";
	public static final String PARAM_DATA_ONLY = "dataOnly";
	public static final String PARAM_ORIGINAL_COLUMNS = "originalColumns";
	public static final String PARAM_BATCH_INDEX = "batchIndex";
	public static final String PARAM_SNAPSHOT_TYPE = "snapshotType";
	public static final String PARAM_SNAPSHOT_NAME = "snapshotName";
	public static final String PARAM_SEPARATOR = "separator";
	public static final String PARAM_GENERATED_CONTENT = "generatedContent";
	public static final String PARAM_CONTENT_RECORD_COUNT = "contentRecordCount";
	public static final String PARAM_SKIP_CONTENT_IN_BYTES = "skipContentInBytes";
	/**
	 * Holds a boolean flag, unlike SELECTED_COLUMNS, which holds the column list.
	 */
	public static final String SELECT_COLUMNS = "selectColumns";

	/**
	 * Key used to store list of selected columns
	 */
	public static final String SELECTED_COLUMNS = "selectedColumns";

	/**
	 * Key used to store the workbook instance
	 */
	public static final String PARAM_WORKBOOK = "workbook";

	public static final String PARAM_WORKBOOK_HELPER = "workbookHelper";
	public static final String PARAM_HEADERS_INFO = "infoHeaders";
	public static final String PARAM_HEADERS_GROUP = "groupHeaders";
	public static final String PARAM_HEADERS_DATA = "dataHeaders";
	public static final String PARAM_WORKBOOK_ROW_NUMBER = "workbookRowNumber";
	
	// contains parameters for snapshot builder
	private final Map<String, Object> parameters = new HashMap<>();

	// initialize parameters with default values
	public SnapshotBuilderContext() {
		parameters.put(PARAM_BATCH_INDEX, 0);
		// Each context gets its own mutable list here. The selected-columns default below is the
		// immutable empty list, and adding to it throws UnsupportedOperationException, so a new
		// list must be put under that key instead.
		parameters.put(PARAM_ORIGINAL_COLUMNS, new ArrayList<String>());
		parameters.put(PARAM_DATA_ONLY, false);
		parameters.put(PARAM_SKIP_CONTENT_IN_BYTES, false);
		parameters.put(PARAM_CONTENT_RECORD_COUNT, 0);
		parameters.put(SELECT_COLUMNS, false);
		parameters.put(SELECTED_COLUMNS, Collections.<String> emptyList());
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SnapshotBuilderContext))
			return false;
		SnapshotBuilderContext that = (SnapshotBuilderContext) o;
		return Objects.equals(parameters, that.parameters);
	}

	@Override
	public int hashCode() {

		return Objects.hash(parameters);
	}
}
