/*
 * Holds one question of a record for a run, with its answers as JSON text and its items keyed by
 * name. The item map keeps the order in which items were added.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Question of a record with its items keyed by name, in output order.
 */
public class AwsHitQuestionDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long runId;
	private String questionId;
	/**
	 * Answers kept as one JSON string; nothing here parses it or keeps it in step with
	 * questionItems.
	 */
	private String jsonAnswers;
	private boolean gold;
	/**
	 * LinkedHashMap keeps insertion order, so items come out in the order they were put. A map
	 * passed to the setter replaces this one and brings its own ordering, or none.
	 */
	private Map<String, AwsHitQuestionItemDto> questionItems = new LinkedHashMap<>();

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getJsonAnswers() {
		return jsonAnswers;
	}

	public void setJsonAnswers(String jsonAnswers) {
		this.jsonAnswers = jsonAnswers;
	}

	public boolean getGold() {
		return gold;
	}

	public void setGold(boolean gold) {
		this.gold = gold;
	}

	public Map<String, AwsHitQuestionItemDto> getQuestionItems() {
		return questionItems;
	}

	public void setQuestionItems(Map<String, AwsHitQuestionItemDto> questionItems) {
		this.questionItems = questionItems;
	}
}
