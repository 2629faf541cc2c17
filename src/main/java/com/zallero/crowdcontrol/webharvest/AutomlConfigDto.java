/*
 * Holds the training settings of a step's automated model, reached through
 * CampaignDto.getAutomlConfigDto(). Every field starts as null and is set and read as is; nothing
 * here checks values or how they fit together.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Training settings of the automated model of a step.
 */
public class AutomlConfigDto implements Serializable {

	/**
	 * Fixed serial version. Changing the fields without changing this can break reading instances
	 * that were serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One of the three TrainingType constants, or null when unset.
	 */
	private TrainingType trainingType;
	/**
	 * Boxed, so null means no limit was given; no unit or range is checked here.
	 */
	private Long maxTrainingTime;
	private Integer numberOfParallelFields;
	private String scoreFunction;
	/**
	 * Stored as plain text; this class never parses it.
	 */
	private String scoreFunctionParamName;
	private String scoreParam;

	public TrainingType getTrainingType() {
		return trainingType;
	}

	public void setTrainingType(TrainingType trainingType) {
		this.trainingType = trainingType;
	}

	public Long getMaxTrainingTime() {
		return maxTrainingTime;
	}

	public void setMaxTrainingTime(Long maxTrainingTime) {
		this.maxTrainingTime = maxTrainingTime;
	}

	public Integer getNumberOfParallelFields() {
		return numberOfParallelFields;
	}

	public void setNumberOfParallelFields(Integer numberOfParallelFields) {
		this.numberOfParallelFields = numberOfParallelFields;
	}

	public String getScoreFunction() {
		return scoreFunction;
	}

	public void setScoreFunction(String scoreFunction) {
		this.scoreFunction = scoreFunction;
	}

	public String getScoreFunctionParamName() {
		return scoreFunctionParamName;
	}

	public void setScoreFunctionParamName(String scoreFunctionParamName) {
		this.scoreFunctionParamName = scoreFunctionParamName;
	}

	public String getScoreParam() {
		return scoreParam;
	}

	public void setScoreParam(String scoreParam) {
		this.scoreParam = scoreParam;
	}
}
