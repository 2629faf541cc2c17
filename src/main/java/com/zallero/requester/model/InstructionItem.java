/*
 * Persistent instruction or training entry of a question. Its input data is a string map kept as
 * one JSON text column: getInputDataMap parses that text on every call, and setInputDataMap writes
 * it back. getInputDataMapWithoutGold builds on the parsed map and drops any key that AnswerUtils
 * marks as gold. A map returned by the getters is a fresh object, so edits reach the database only
 * when passed back through setInputDataMap.
 */
package com.zallero.requester.model;

import com.google.gson.reflect.TypeToken;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.requester.util.AnswerUtils;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * An instruction or training item of a question.
 */
@Entity
public class InstructionItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * A Boolean wrapper, so an unset value reads as null rather than false.
	 */
	private Boolean required;

	private String name;

	private String action;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	private int sequenceNumber;

	private String testCondition;

	/**
	 * Holds JSON text for a string-to-string map; it is read and written only through the map
	 * accessors below.
	 */
	@Lob
	private String inputData;

	/**
	 * Not persisted, so it is false on each load.
	 */
	@Transient
	private boolean read;

	/**
	 * Lazy link to the question this item belongs to.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	/**
	 * A TypeToken keeps the generic Map<String, String> type, which Gson needs to parse into
	 * string values and that a plain Map.class would lose.
	 */
	private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {
	}.getType();

	public Map<String, String> getInputDataMap() {
		// A null, empty or whitespace-only column gives a new empty map instead of a parse error.
		if (inputData == null || inputData.trim().isEmpty()) {
			return new LinkedHashMap<>();
		}
		// Parses again on every call, so changes to the returned map are not saved; for example,
		// {"a":"1"} gives a map with a mapped to 1.
		Map<String, String> result = GsonUtils.GSON.fromJson(inputData, MAP_TYPE);
		// Gson returns null for the JSON literal null, which this turns into an empty map so
		// callers never receive null.
		return result == null ? new LinkedHashMap<String, String>() : result;
	}

	public void setInputDataMap(Map<String, String> inputDataMap) {
		// A null map clears the column, and the getter then returns an empty map; an empty map is
		// stored as {}, which reads back as empty.
		this.inputData = inputDataMap == null ? null : GsonUtils.GSON.toJson(inputDataMap, MAP_TYPE);
	}

	/**
	 * The input data without the gold values.
	 */
	public Map<String, String> getInputDataMapWithoutGold() {
		// A LinkedHashMap, so the kept entries follow the iteration order of the parsed map.
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : getInputDataMap().entrySet()) {
			// Only keys that AnswerUtils.isGoldKey rejects are copied, together with their values.
			if (!AnswerUtils.isGoldKey(entry.getKey())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getTestCondition() {
		return testCondition;
	}

	public void setTestCondition(String testCondition) {
		this.testCondition = testCondition;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}
}
