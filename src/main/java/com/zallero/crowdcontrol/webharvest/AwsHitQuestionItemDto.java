/*
 * Holds the list of values given for one item of a question.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Values given for one item of a question.
 */
public class AwsHitQuestionItemDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list that callers can add to through the getter. The setter can replace
	 * it, even with null.
	 */
	private List<AwsHitQuestionAnswerItemDto> answerItems = new ArrayList<>();

	public List<AwsHitQuestionAnswerItemDto> getAnswerItems() {
		return answerItems;
	}

	public void setAnswerItems(List<AwsHitQuestionAnswerItemDto> answerItems) {
		this.answerItems = answerItems;
	}
}
