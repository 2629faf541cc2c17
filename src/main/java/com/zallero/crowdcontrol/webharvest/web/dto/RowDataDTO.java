package com.zallero.crowdcontrol.webharvest.web.dto;


/**
 * One data store row as parallel header and value arrays.
 */
public class RowDataDTO {

	/**
	 * headers[i] names values[i]; the lengths of the two arrays are not checked against each
	 * other.
	 */
	private String[] headers;
	private String[] values;

	public String[] getHeaders() {
		return headers;
	}

	public void setHeaders(String[] headers) {
		this.headers = headers;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
