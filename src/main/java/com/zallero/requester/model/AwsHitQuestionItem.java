/*
 * Groups the values given for one field of a data item and is saved as part of the question's
 * JSON. addAnswerItem merges repeats of a value into one entry and counts every call in
 * totalAssignment. sortAnswers puts approved values first.
 */
package com.zallero.requester.model;

import com.zallero.requester.util.AnswerUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The answers gathered for one field of a data item.
 */
public class AwsHitQuestionItem {

	private List<AwsHitQuestionAnswerItem> answerItems = new ArrayList<>();

	private String formInputName;

	private boolean toCheckAnswer;

	private String fieldName;

	private Boolean status;

	private int maxTotalAnswers;

	/**
	 * Counts every addAnswerItem call, merged repeats included, so it can exceed the number of
	 * entries.
	 */
	private int totalAssignment;

	private boolean skipCheckAnswer;

	private String rawFieldName;

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public AwsHitQuestionAnswerItem getAnswerItem(int index) {
		return answerItems.get(index);
	}

	/**
	 * True as soon as one value has status TRUE; an empty list gives false.
	 */
	public boolean hasApprovedAnswers() {
		for (AwsHitQuestionAnswerItem answer : answerItems) {
			if (Boolean.TRUE.equals(answer.getStatus())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a value; a value given before keeps one entry with the higher confidence.
	 */
	public void addAnswerItem(String value, boolean approved, int confidence) {
		// Values are compared with Objects.equals, so two null values also merge.
		for (AwsHitQuestionAnswerItem answer : answerItems) {
			if (Objects.equals(value, answer.getFormInputValue())) {
				answer.setConfidence(Math.max(answer.getConfidence(), confidence));
				// Once approved, a value stays approved: "red" added as (false, 2) and then (true,
				// 5) leaves one entry with status true and confidence 5, and totalAssignment 2.
				answer.setStatus(Boolean.TRUE.equals(answer.getStatus()) || approved);
				totalAssignment++;
				return;
			}
		}
		AwsHitQuestionAnswerItem answer = new AwsHitQuestionAnswerItem();
		answer.setFormInputValue(value);
		answer.setStatus(approved);
		answer.setConfidence(confidence);
		answerItems.add(answer);
		totalAssignment++;
	}

	/**
	 * Approved values first, then by confidence, highest first.
	 */
	public void sortAnswers() {
		Collections.sort(answerItems, new Comparator<AwsHitQuestionAnswerItem>() {
			@Override
			public int compare(AwsHitQuestionAnswerItem a1, AwsHitQuestionAnswerItem a2) {
				// The arguments are swapped so both keys sort descending, true before false and
				// then higher confidence first: (approved,1), (not,9), (approved,4) become
				// (approved,4), (approved,1), (not,9). Collections.sort is stable, so ties keep
				// their order.
				int byStatus = Boolean.compare(Boolean.TRUE.equals(a2.getStatus()), Boolean.TRUE.equals(a1.getStatus()));
				return byStatus != 0 ? byStatus : Integer.compare(a2.getConfidence(), a1.getConfidence());
			}
		});
	}

	/**
	 * The answer key of this field for the given data item.
	 */
	public String getAnswerKey(String itemId) {
		// A non-numeric item id makes Long.valueOf throw NumberFormatException; null is passed on
		// as null.
		return AnswerUtils.extractAnswerKey(itemId == null ? null : Long.valueOf(itemId), this);
	}

	public List<AwsHitQuestionAnswerItem> getAnswerItems() {
		return answerItems;
	}

	public void setAnswerItems(List<AwsHitQuestionAnswerItem> answerItems) {
		this.answerItems = answerItems;
	}

	public String getFormInputName() {
		return formInputName;
	}

	public void setFormInputName(String formInputName) {
		this.formInputName = formInputName;
	}

	public boolean isToCheckAnswer() {
		return toCheckAnswer;
	}

	public void setToCheckAnswer(boolean toCheckAnswer) {
		this.toCheckAnswer = toCheckAnswer;
	}

	/**
	 * The field's name as given, else its form input name without the data item id ("7_colour_toCheck" gives
	 * "colour_toCheck").
	 */
	public String getFieldName() {
		return fieldName != null ? fieldName : AnswerUtils.extractAnswerCodeWithSuffix(formInputName);
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public int getMaxTotalAnswers() {
		return maxTotalAnswers;
	}

	public void setMaxTotalAnswers(int maxTotalAnswers) {
		this.maxTotalAnswers = maxTotalAnswers;
	}

	public int getTotalAssignment() {
		return totalAssignment;
	}

	public void setTotalAssignment(int totalAssignment) {
		this.totalAssignment = totalAssignment;
	}

	public boolean isSkipCheckAnswer() {
		return skipCheckAnswer;
	}

	public void setSkipCheckAnswer(boolean skipCheckAnswer) {
		this.skipCheckAnswer = skipCheckAnswer;
	}

	public String getRawFieldName() {
		return rawFieldName;
	}

	public void setRawFieldName(String rawFieldName) {
		this.rawFieldName = rawFieldName;
	}
}
