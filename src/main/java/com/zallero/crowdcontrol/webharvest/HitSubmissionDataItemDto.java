/*
 * Holds one input data item of a record as an id and a list of named values.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Input data item of a record.
 */
public class HitSubmissionDataItemDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * Starts empty and can be filled through the getter. The list keeps the order of addition and
	 * allows two values with the same name.
	 */
	private List<HitSubmissionDataItemValueDto> itemValueList = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<HitSubmissionDataItemValueDto> getItemValueList() {
		return itemValueList;
	}

	public void setItemValueList(List<HitSubmissionDataItemValueDto> itemValueList) {
		this.itemValueList = itemValueList;
	}
}
