/*
 * Ties a record id to its input data item.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Input data of a record.
 */
public class HitSubmissionDataDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * Null until set; holds the item as given, not a copy.
	 */
	private HitSubmissionDataItemDto dataItem;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public HitSubmissionDataItemDto getDataItem() {
		return dataItem;
	}

	public void setDataItem(HitSubmissionDataItemDto dataItem) {
		this.dataItem = dataItem;
	}
}
