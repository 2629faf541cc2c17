/*
 * Forms the PUT body of AutomlServiceClient.saveOrUpdate, serialized whole by Gson. It carries the
 * settings a caller may set; the reply type adds useCaseName, dataStoreName and
 * createNewTrainingSet.
 */
package com.dorsadex.controltower.automl.api.model;

/**
 * A request to create or change the AutoML configuration of a campaign definition.
 */
public class AutomlUpdateConfigDTO {

	/**
	 * Used twice: as the path segment of the PUT URI and inside the JSON body.
	 */
	private String definitionUuid;

	private String useCaseUuid;

	private String modelCode;

	private String modelVersion;

	/**
	 * Left null, it is omitted from the JSON, since Gson skips null fields by default.
	 */
	private AutomlTrainingConfigDTO trainingConfig;

	private AutomlRecommendationDTO recommendation;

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
}
