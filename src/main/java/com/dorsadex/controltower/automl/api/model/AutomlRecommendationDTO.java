/*
 * Carries a recommendation inside AutomlConfigDTO and AutomlUpdateConfigDTO, serialized by Gson
 * under these field names. It has only plain accessors.
 */
package com.dorsadex.controltower.automl.api.model;

/**
 * The model the AutoML service recommends after a training business process, with its scores.
 */
public class AutomlRecommendationDTO {

	private String experimentGroup;

	private String experimentId;

	/**
	 * Sent and read under the key automlDefinitionUuid, not definitionUuid as in the config DTOs.
	 */
	private String automlDefinitionUuid;

	/**
	 * Boxed, so a missing score stays null rather than 0.0.
	 */
	private Double precision;

	private Double recall;

	/**
	 * Primitive, so it reads false when the key is absent.
	 */
	private boolean modelAutoSwitch;

	public String getExperimentGroup() {
		return experimentGroup;
	}

	public void setExperimentGroup(String experimentGroup) {
		this.experimentGroup = experimentGroup;
	}

	public String getExperimentId() {
		return experimentId;
	}

	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}

	public String getAutomlDefinitionUuid() {
		return automlDefinitionUuid;
	}

	public void setAutomlDefinitionUuid(String automlDefinitionUuid) {
		this.automlDefinitionUuid = automlDefinitionUuid;
	}

	public Double getPrecision() {
		return precision;
	}

	public void setPrecision(Double precision) {
		this.precision = precision;
	}

	public Double getRecall() {
		return recall;
	}

	public void setRecall(Double recall) {
		this.recall = recall;
	}

	public boolean isModelAutoSwitch() {
		return modelAutoSwitch;
	}

	public void setModelAutoSwitch(boolean modelAutoSwitch) {
		this.modelAutoSwitch = modelAutoSwitch;
	}
}
