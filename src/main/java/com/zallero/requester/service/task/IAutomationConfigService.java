/*
 * Declares lookups and updates for AutomationConfig records keyed by Long, on top of the
 * IBaseService contract. Lookups come in two shapes: the find methods return the AutomationConfig
 * entity, while the get methods return AutomationConfigDTO, either one at a time or as a list for
 * a collection of original campaign UUIDs.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.task.model.AutomationConfigDTO;

import java.util.Collection;
import java.util.List;

public interface IAutomationConfigService extends IBaseService<AutomationConfig, Long> {

    AutomationConfig merge(AutomationConfig config);

    AutomationConfig findByOriginalCampaignUuid(String originalCampaignUuid);

    AutomationConfigDTO getByOriginalCampaignUuid(String originalCampaignUuid);

    List<AutomationConfigDTO> getByOriginalCampaignUuids(Collection<String> originalCampaignUuids);

    AutomationConfig findByTrainingRunUUID(String trainingRunUuid);

    List<AutomationConfig> findByUseCaseId(Long useCaseId);

    void applyRecommendation(String originalCampaignUUID, double suppressThreshold, boolean matchingRecommendations);

    void updateModelAutoSwitch(String originalCampaignUUID, boolean modelAutoSwitch);
}
