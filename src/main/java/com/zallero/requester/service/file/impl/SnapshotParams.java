/*
 * Export options for a snapshot: column-name case, the columns to export, and the data-only and
 * include-original-data flags. The comma-separated column string is parsed lazily into a cached
 * map from the lowercased name to the name as written. Lookups lowercase their argument, so column
 * matching ignores case.
 */
package com.zallero.requester.service.file.impl;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SnapshotParams {

	/**
	 * Compared ignoring case by the three checks below; any value other than keep, upper or lower
	 * makes all three false.
	 */
	private String columnNameCase = "keep";
	private String exportColumns = "";
	private boolean dataOnly = true;
	private boolean includeOriginalData = true;

	/**
	 * Built on first read and never reset, so setExportColumns only takes effect before any read.
	 * As a transient field it is skipped by Java serialization.
	 */
	private transient Map<String, String> exportColumnsMap;

	public SnapshotParams() {
		super();
	}

	public boolean isKeepColumnNameCase() {
		return "keep".equalsIgnoreCase(columnNameCase);
	}

	public boolean isUpperColumnNameCase() {
		return "upper".equalsIgnoreCase(columnNameCase);
	}

	public boolean isLowerColumnNameCase() {
		return "lower".equalsIgnoreCase(columnNameCase);
	}

	public void setColumnNameCase(String columnNameCase) {
		if (StringUtils.isNotBlank(columnNameCase)) {
			this.columnNameCase = columnNameCase;
		}
	}

	public void setExportColumns(String exportColumns) {
		if (StringUtils.isNotBlank(exportColumns)) {
			this.exportColumns = exportColumns;
		}
	}

	public boolean isDataOnly() {
		return dataOnly;
	}

	public void setDataOnly(boolean dataOnly) {
		this.dataOnly = dataOnly;
	}

	public Set<String> getExportColumnsSet() {
		initExportColumns();
		return exportColumnsMap.keySet();
	}

	public List<String> getExportColumnsValues() {
		initExportColumns();
		return Lists.newArrayList(exportColumnsMap.values());
	}

	public String getOriginalColumnName(String columnName) {
		initExportColumns();
		// Returns null when the column is not an export column.
		return exportColumnsMap.get(columnName.toLowerCase());
	}

	public boolean isIncludeOriginalData() {
		return includeOriginalData;
	}

	public void setIncludeOriginalData(boolean includeOriginalData) {
		this.includeOriginalData = includeOriginalData;
	}

	public boolean isExportColumnsDefined() {
		return !getExportColumnsSet().isEmpty();
	}

	public boolean isExportColumnsContains(String name) {
		return getExportColumnsSet().contains(name.toLowerCase());
	}

	private void initExportColumns() {
		if (exportColumnsMap == null) {
			exportColumnsMap = new LinkedHashMap<String, String>();
			if (StringUtils.isNotBlank(exportColumns)) {
				// Pieces are trimmed and empty ones are kept: " Id , name ,,x" gives keys id,
				// name, an empty string and x. Names differing only in case share a key, where the
				// later spelling wins but the first position stays.
				List<String> columns = Lists.newArrayList(Splitter.on(',').trimResults().split(exportColumns));
				for (String filterColumn : columns) {
					exportColumnsMap.put(filterColumn.toLowerCase(), filterColumn);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "SnapshotParams [columnNameCase=" + columnNameCase + ", exportColumns=" + exportColumns + ", dataOnly="
				+ dataOnly + ", includeOriginalData=" + includeOriginalData + "]";
	}
}
