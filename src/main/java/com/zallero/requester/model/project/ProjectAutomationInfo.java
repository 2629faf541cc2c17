package com.zallero.requester.model.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Automation settings packaged with a {@link Project}: one {@link AutomationConfigDto} per automated human step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectAutomationInfo {

	private List<AutomationConfigDto> automationConfigs = new ArrayList<>();

	public List<AutomationConfigDto> getAutomationConfigs() {
		return automationConfigs;
	}

	/**
	 * Replaces the use case uuid of every config found in the mapping (packaged uuid to imported uuid).
	 */
	public void updateUseCaseUUIDs(Map<String, String> useCaseUuidMapping) {
		// A null list changes nothing.
		if (automationConfigs == null) {
			return;
		}
		for (AutomationConfigDto config : automationConfigs) {
			// The mapping must not be null. A config whose uuid is not a key, or maps to null,
			// keeps its uuid.
			String newUuid = useCaseUuidMapping.get(config.getUseCaseUuid());
			if (newUuid != null) {
				config.setUseCaseUuid(newUuid);
			}
		}
	}

	/**
	 * The config of the step campaign with the given original uuid, or null when there is none.
	 */
	public AutomationConfigDto findRecommendationByCampaignUuid(String originalCampaignUuid) {
		if (automationConfigs == null) {
			return null;
		}
		for (AutomationConfigDto config : automationConfigs) {
			// The first match wins. A null argument matches a config whose original uuid is null.
			if (Objects.equals(config.getOriginalCampaignUuid(), originalCampaignUuid)) {
				return config;
			}
		}
		return null;
	}
}
