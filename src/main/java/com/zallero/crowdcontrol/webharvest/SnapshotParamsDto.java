/*
 * Holds the snapshot options a bot step asks for: column name case, the columns to export and two
 * flags.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Snapshot settings a bot step asks for.
 */
public class SnapshotParamsDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both strings are kept as given; this class neither parses nor checks them.
	 */
	private String columnNameCase;
	private String exportColumns;
	/**
	 * Primitive flags, so both read false unless set.
	 */
	private boolean dataOnly;
	private boolean includeOriginalData;

	public String getColumnNameCase() {
		return columnNameCase;
	}

	public void setColumnNameCase(String columnNameCase) {
		this.columnNameCase = columnNameCase;
	}

	public String getExportColumns() {
		return exportColumns;
	}

	public void setExportColumns(String exportColumns) {
		this.exportColumns = exportColumns;
	}

	public boolean isDataOnly() {
		return dataOnly;
	}

	public void setDataOnly(boolean dataOnly) {
		this.dataOnly = dataOnly;
	}

	public boolean isIncludeOriginalData() {
		return includeOriginalData;
	}

	public void setIncludeOriginalData(boolean includeOriginalData) {
		this.includeOriginalData = includeOriginalData;
	}
}
