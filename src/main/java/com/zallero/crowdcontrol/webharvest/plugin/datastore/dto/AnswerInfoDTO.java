/*
 * Describes one answer of an automated task as a serializable bean, with child answers held in a
 * list of the same type, so answers can nest to any depth. Nothing is validated, and the nullable
 * Boolean flags and the primitive flags differ in what an unset value reads as.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of an automated task as the bot script sees it; sub answers are nested under their parent.
 */
public class AnswerInfoDTO implements Serializable {

	/**
	 * Fixed at 1, so serialized forms stay readable across builds only while field changes remain
	 * compatible under Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private String answerCode;
	private String answerType;
	/**
	 * Boolean wrappers, so required and allowNA read as null when unset, while multiValue and
	 * constantable below are primitives that default to false.
	 */
	private Boolean required;
	private Boolean allowNA;
	private boolean multiValue;
	private boolean constantable;
	private String defaultValue;
	private String options;
	private String dataStoreName;
	private Integer sequenceNumber;
	/**
	 * Starts as an empty list, so getSubAnswers returns an empty list rather than null unless
	 * setSubAnswers was passed null.
	 */
	private List<AnswerInfoDTO> subAnswers = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAnswerCode() {
		return answerCode;
	}

	public void setAnswerCode(String answerCode) {
		this.answerCode = answerCode;
	}

	public String getAnswerType() {
		return answerType;
	}

	public void setAnswerType(String answerType) {
		this.answerType = answerType;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Boolean getAllowNA() {
		return allowNA;
	}

	public void setAllowNA(Boolean allowNA) {
		this.allowNA = allowNA;
	}

	public boolean isMultiValue() {
		return multiValue;
	}

	public void setMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	public boolean isConstantable() {
		return constantable;
	}

	public void setConstantable(boolean constantable) {
		this.constantable = constantable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Returns the live list, so sub answers can be added in place without calling the setter.
	 */
	public List<AnswerInfoDTO> getSubAnswers() {
		return subAnswers;
	}

	public void setSubAnswers(List<AnswerInfoDTO> subAnswers) {
		this.subAnswers = subAnswers;
	}
}
