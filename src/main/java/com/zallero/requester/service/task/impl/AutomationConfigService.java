/*
 * Transactional Spring service for AutomationConfig entities that delegates lookups to
 * IAutomationConfigRepository and returns them either as entities or, through AutomationDTOUtil,
 * as DTOs. The same repository backs the generic BaseService operations via getRepository, so the
 * saveOrUpdate calls in the two update methods write through it. The class-level transaction
 * covers every public method, so each lookup and its save run together.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.service.task.model.AutomationConfigDTO;
import com.zallero.requester.service.task.util.AutomationDTOUtil;
import com.zallero.dorsadex.repository.task.IAutomationConfigRepository;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AutomationConfigService extends BaseService<AutomationConfig, Long> implements IAutomationConfigService {

    private final IAutomationConfigRepository automationConfigRepository;

    @Autowired
    public AutomationConfigService(IAutomationConfigRepository automationConfigRepository) {
        this.automationConfigRepository = automationConfigRepository;
    }

    @Override
    public AutomationConfig merge(AutomationConfig automationConfig) {
        return this.automationConfigRepository.merge(automationConfig);
    }

    @Override
    public AutomationConfig findByOriginalCampaignUuid(String originalCampaignUUID) {
        return this.automationConfigRepository.findByOriginalCampaignUuid(originalCampaignUUID);
    }

    @Override
    public AutomationConfigDTO getByOriginalCampaignUuid(String originalCampaignUUID) {
        AutomationConfig automationConfig = automationConfigRepository.findByOriginalCampaignUuid(originalCampaignUUID);
        // Returns null instead of converting when no config exists for the UUID.
        return automationConfig != null ? AutomationDTOUtil.convertToDTO(automationConfig) : null;
    }

    @Override
    public List<AutomationConfigDTO> getByOriginalCampaignUuids(Collection<String> originalCampaignUUIDs) {
        List<AutomationConfig> automationConfigs = automationConfigRepository.findByOriginalCampaignUuids(originalCampaignUUIDs);
        // Each found config is converted in repository order; no matches give an empty list.
        return automationConfigs.stream().map(AutomationDTOUtil::convertToDTO).collect(Collectors.toList());
    }

    @Override
    public AutomationConfig findByTrainingRunUUID(String trainingRunUUID) {
        // Resolved through the repository's training-process query, keyed by the training run
        // UUID.
        return this.automationConfigRepository.getAutomationConfigByTrainingProcess(trainingRunUUID);
    }

    @Override
    public List<AutomationConfig> findByUseCaseId(Long compositeWorkSettingId){
        return automationConfigRepository.findByUseCaseId(compositeWorkSettingId);
    }

    @Override
    public void applyRecommendation(String originalCampaignUUID, double targetQuality, boolean modelAutoSwitch) {
        // Precondition: a config must exist for the UUID and have a recommendation; otherwise
        // dereferencing throws NullPointerException and nothing is saved.
        AutomationConfig automationConfig = automationConfigRepository.findByOriginalCampaignUuid(originalCampaignUUID);
        automationConfig.getAutomationRecommendation().setTargetQuality(targetQuality);
        automationConfig.getAutomationRecommendation().setModelAutoSwitch(modelAutoSwitch);
        saveOrUpdate(automationConfig);
    }

    @Override
    public void updateModelAutoSwitch(String originalCampaignUUID, boolean modelAutoSwitch) {
        // Same lookup and precondition as applyRecommendation, but only modelAutoSwitch is changed
        // and the stored targetQuality is kept.
        AutomationConfig automationConfig = findByOriginalCampaignUuid(originalCampaignUUID);
        automationConfig.getAutomationRecommendation().setModelAutoSwitch(modelAutoSwitch);
        saveOrUpdate(automationConfig);
    }

    @Override
    protected IGenericRepository<AutomationConfig, Long> getRepository() {
        return automationConfigRepository;
    }
}
