/*
 * Holds the training settings nested in the AutoML config DTOs. Every field is boxed or an enum,
 * so unset settings stay null through Gson.
 */
package com.dorsadex.controltower.automl.api.model;

/**
 * How a model is trained.
 */
public class AutomlTrainingConfigDTO {

	private Integer defaultPresetNumber;

	private Integer numberOfParallelFields;

	private Long maxTrainingTime;

	/**
	 * Gson writes the constant's name, such as "PRECISION", and reads an unknown name as null.
	 */
	private AutomlTrainingMetric metric;

	/**
	 * Sent and read by constant name, such as "HPO", like metric.
	 */
	private AutomlTrainingType trainingType;

	public Integer getDefaultPresetNumber() {
		return defaultPresetNumber;
	}

	public void setDefaultPresetNumber(Integer defaultPresetNumber) {
		this.defaultPresetNumber = defaultPresetNumber;
	}

	public Integer getNumberOfParallelFields() {
		return numberOfParallelFields;
	}

	public void setNumberOfParallelFields(Integer numberOfParallelFields) {
		this.numberOfParallelFields = numberOfParallelFields;
	}

	public Long getMaxTrainingTime() {
		return maxTrainingTime;
	}

	public void setMaxTrainingTime(Long maxTrainingTime) {
		this.maxTrainingTime = maxTrainingTime;
	}

	public AutomlTrainingMetric getMetric() {
		return metric;
	}

	public void setMetric(AutomlTrainingMetric metric) {
		this.metric = metric;
	}

	public AutomlTrainingType getTrainingType() {
		return trainingType;
	}

	public void setTrainingType(AutomlTrainingType trainingType) {
		this.trainingType = trainingType;
	}
}
