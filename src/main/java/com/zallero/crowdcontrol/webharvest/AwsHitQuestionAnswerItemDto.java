/*
 * Carries one name and value pair given for a question item; both strings start as null and are
 * stored as given.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * One value given for a question item.
 */
public class AwsHitQuestionAnswerItemDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the form input that the value answers.
	 */
	private String formInputName;
	private String formInputValue;

	public String getFormInputName() {
		return formInputName;
	}

	public void setFormInputName(String formInputName) {
		this.formInputName = formInputName;
	}

	public String getFormInputValue() {
		return formInputValue;
	}

	public void setFormInputValue(String formInputValue) {
		this.formInputValue = formInputValue;
	}
}
