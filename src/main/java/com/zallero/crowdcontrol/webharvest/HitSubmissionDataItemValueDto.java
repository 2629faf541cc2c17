/*
 * Holds one named input value of a record; both strings are nullable.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Named input value of a record.
 */
public class HitSubmissionDataItemValueDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
