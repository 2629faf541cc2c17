/*
 * Declares lookups of automation configurations by one or several original campaign uuids, by use
 * case id, and by the campaign of a training run's uuid; the implementation returns null from the
 * single-result lookups when nothing matches.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.automation.AutomationConfig;
import java.util.Collection;
import java.util.List;

public interface IAutomationConfigRepository extends IGenericRepository<AutomationConfig, Long> {

    AutomationConfig findByOriginalCampaignUuid(String originalCampaignUuid);

    List<AutomationConfig> findByOriginalCampaignUuids(Collection<String> originalCampaignUuids);

    List<AutomationConfig> findByUseCaseId(Long useCaseId);

    AutomationConfig getAutomationConfigByTrainingProcess(String trainingRunUuid);
}
