/*
 * Serializable bean that passes automation settings to a bot step and carries its results back in
 * the same instance. Scalar fields start at Java defaults (false, 0.0 or null). The answer list,
 * template parameter set and estimation map start empty, so their getters never return null unless
 * a setter was given null. Getters return the live collections, so callers can add to them in
 * place instead of calling a setter.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Automation settings handed to a bot step and the automation results it hands back.
 */
public class AutomationInfoDto implements Serializable {

	/**
	 * Serialization version kept at 1, so incompatible field changes break reading of older
	 * serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	private boolean trainingMode;
	private Long automationUseCaseId;
	private String originalCampaignUuid;
	private String bpCampaignUuid;
	/**
	 * A primitive double, so an unset target quality reads as 0.0 and cannot be told apart from an
	 * explicit zero.
	 */
	private double targetQuality;
	/**
	 * Nullable Long, unlike the primitive fields, so an absent value is null rather than 0.
	 */
	private Long originalCampaignExpirationTime;
	private String experimentGroup;
	private String experimentId;
	/**
	 * The new experiment pair is stored beside the current one, and no method here copies one pair
	 * into the other.
	 */
	private String newExperimentGroup;
	private String newExperimentId;
	private String modelType;
	private String modelVersion;
	private String onlineLearningEGID;
	private String automationDatastoreName;
	private boolean modelAutoSwitch;
	private List<AnswerInfoDTO> answers = new ArrayList<>();
	/**
	 * A HashSet, so duplicate parameter names collapse to one entry and iteration order is not
	 * defined.
	 */
	private Set<String> templateParams = new HashSet<>();
	/**
	 * The record count and the changed flag are independent fields: setting the count does not set
	 * the flag.
	 */
	private Long retrainRecordsCount;
	private boolean retrainCountChanged;
	/**
	 * Each string key maps to a list of rows, and each row is a map of string values, so one key
	 * can hold several rows.
	 */
	private Map<String, List<Map<String, String>>> automationEstimation = new HashMap<>();
	private String automationUrl;

	public boolean isTrainingMode() {
		return trainingMode;
	}

	public void setTrainingMode(boolean trainingMode) {
		this.trainingMode = trainingMode;
	}

	public Long getAutomationUseCaseId() {
		return automationUseCaseId;
	}

	public void setAutomationUseCaseId(Long automationUseCaseId) {
		this.automationUseCaseId = automationUseCaseId;
	}

	public String getOriginalCampaignUuid() {
		return originalCampaignUuid;
	}

	public void setOriginalCampaignUuid(String originalCampaignUuid) {
		this.originalCampaignUuid = originalCampaignUuid;
	}

	public String getBpCampaignUuid() {
		return bpCampaignUuid;
	}

	public void setBpCampaignUuid(String bpCampaignUuid) {
		this.bpCampaignUuid = bpCampaignUuid;
	}

	public double getTargetQuality() {
		return targetQuality;
	}

	public void setTargetQuality(double targetQuality) {
		this.targetQuality = targetQuality;
	}

	public Long getOriginalCampaignExpirationTime() {
		return originalCampaignExpirationTime;
	}

	public void setOriginalCampaignExpirationTime(Long originalCampaignExpirationTime) {
		this.originalCampaignExpirationTime = originalCampaignExpirationTime;
	}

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

	public String getNewExperimentGroup() {
		return newExperimentGroup;
	}

	public void setNewExperimentGroup(String newExperimentGroup) {
		this.newExperimentGroup = newExperimentGroup;
	}

	public String getNewExperimentId() {
		return newExperimentId;
	}

	public void setNewExperimentId(String newExperimentId) {
		this.newExperimentId = newExperimentId;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public String getOnlineLearningEGID() {
		return onlineLearningEGID;
	}

	public void setOnlineLearningEGID(String onlineLearningEGID) {
		this.onlineLearningEGID = onlineLearningEGID;
	}

	public String getAutomationDatastoreName() {
		return automationDatastoreName;
	}

	public void setAutomationDatastoreName(String automationDatastoreName) {
		this.automationDatastoreName = automationDatastoreName;
	}

	public boolean isModelAutoSwitch() {
		return modelAutoSwitch;
	}

	public void setModelAutoSwitch(boolean modelAutoSwitch) {
		this.modelAutoSwitch = modelAutoSwitch;
	}

	public List<AnswerInfoDTO> getAnswers() {
		return answers;
	}

	/**
	 * Replaces the list reference itself, so passing null makes getAnswers return null afterwards.
	 */
	public void setAnswers(List<AnswerInfoDTO> answers) {
		this.answers = answers;
	}

	public Set<String> getTemplateParams() {
		return templateParams;
	}

	public void setTemplateParams(Set<String> templateParams) {
		this.templateParams = templateParams;
	}

	public Long getRetrainRecordsCount() {
		return retrainRecordsCount;
	}

	public void setRetrainRecordsCount(Long retrainRecordsCount) {
		this.retrainRecordsCount = retrainRecordsCount;
	}

	public boolean isRetrainCountChanged() {
		return retrainCountChanged;
	}

	public void setRetrainCountChanged(boolean retrainCountChanged) {
		this.retrainCountChanged = retrainCountChanged;
	}

	public Map<String, List<Map<String, String>>> getAutomationEstimation() {
		return automationEstimation;
	}

	public void setAutomationEstimation(Map<String, List<Map<String, String>>> automationEstimation) {
		this.automationEstimation = automationEstimation;
	}

	public String getAutomationUrl() {
		return automationUrl;
	}

	public void setAutomationUrl(String automationUrl) {
		this.automationUrl = automationUrl;
	}
}
