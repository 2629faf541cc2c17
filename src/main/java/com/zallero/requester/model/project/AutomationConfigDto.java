/*
 * Carries one packaged automation config through XML. JAXB binds the fields directly, so every
 * value is filled on unmarshal even though only the use case uuid has a setter.
 * ProjectAutomationInfo finds a config by its original campaign uuid, and rewrites its use case
 * uuid once the imported use cases get new uuids.
 */
package com.zallero.requester.model.project;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The automation config of a human step as packaged: model, training data store, use case and experiment.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AutomationConfigDto {

	/**
	 * Lookup key for ProjectAutomationInfo.findRecommendationByCampaignUuid. It is compared with
	 * Objects.equals, and the first matching config in the list is returned.
	 */
	private String originalCampaignUuid;

	private String useCaseUuid;

	private String modelCode;

	private String modelVersion;

	private String automationDataStore;

	private String experimentGroup;

	private String experimentId;

	private boolean modelAutoSwitch;

	public String getOriginalCampaignUuid() {
		return originalCampaignUuid;
	}

	public String getUseCaseUuid() {
		return useCaseUuid;
	}

	/**
	 * The only field the shown code changes after unmarshal.
	 * ProjectAutomationInfo.updateUseCaseUUIDs calls it to point the config at the imported use
	 * case.
	 */
	public void setUseCaseUuid(String useCaseUuid) {
		this.useCaseUuid = useCaseUuid;
	}

	public String getModelCode() {
		return modelCode;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public String getAutomationDataStore() {
		return automationDataStore;
	}

	public String getExperimentGroup() {
		return experimentGroup;
	}

	public String getExperimentId() {
		return experimentId;
	}

	public boolean isModelAutoSwitch() {
		return modelAutoSwitch;
	}

	@Override
	public String toString() {
		return "AutomationConfigDto{originalCampaignUuid='" + originalCampaignUuid + "', useCaseUuid='" + useCaseUuid
				+ "', modelCode='" + modelCode + "', modelVersion='" + modelVersion + "', automationDataStore='"
				+ automationDataStore + "', experimentGroup='" + experimentGroup + "', experimentId='" + experimentId
				+ "', modelAutoSwitch=" + modelAutoSwitch + "}";
	}
}
