/*
 * Holds what the AutoML service returns for a configuration; AutomlServiceClient fills it from
 * JSON with Gson by field name. Besides the fields of AutomlUpdateConfigDTO it carries
 * useCaseName, dataStoreName and createNewTrainingSet. It has only plain getters and setters, with
 * no checks.
 */
package com.dorsadex.controltower.automl.api.model;

/**
 * The AutoML configuration of a campaign definition as the AutoML service keeps it.
 */
public class AutomlConfigDTO {

	/**
	 * Also the key used as the path segment when the configuration is saved.
	 */
	private String definitionUuid;

	private String useCaseUuid;

	private String useCaseName;

	private String modelCode;

	private String modelVersion;

	/**
	 * Null when the reply carries no trainingConfig object.
	 */
	private AutomlTrainingConfigDTO trainingConfig;

	/**
	 * Null when the reply carries no recommendation object.
	 */
	private AutomlRecommendationDTO recommendation;

	private String dataStoreName;

	/**
	 * Primitive, so a reply without this key leaves it false.
	 */
	private boolean createNewTrainingSet;

	public String getDefinitionUuid() {
		return definitionUuid;
	}

	public void setDefinitionUuid(String definitionUuid) {
		this.definitionUuid = definitionUuid;
	}

	public String getUseCaseUuid() {
		return useCaseUuid;
	}

	public void setUseCaseUuid(String useCaseUuid) {
		this.useCaseUuid = useCaseUuid;
	}

	public String getUseCaseName() {
		return useCaseName;
	}

	public void setUseCaseName(String useCaseName) {
		this.useCaseName = useCaseName;
	}

	public String getModelCode() {
		return modelCode;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public AutomlTrainingConfigDTO getTrainingConfig() {
		return trainingConfig;
	}

	public void setTrainingConfig(AutomlTrainingConfigDTO trainingConfig) {
		this.trainingConfig = trainingConfig;
	}

	public AutomlRecommendationDTO getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(AutomlRecommendationDTO recommendation) {
		this.recommendation = recommendation;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public boolean isCreateNewTrainingSet() {
		return createNewTrainingSet;
	}

	public void setCreateNewTrainingSet(boolean createNewTrainingSet) {
		this.createNewTrainingSet = createNewTrainingSet;
	}
}
