package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.project.AutomationConfigDto;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.IProjectAutomationService;
import com.zallero.requester.service.project.dto.AutomlImportConflict;
import com.google.common.collect.Iterables;
import com.dorsadex.controltower.automl.api.model.AutomlHyperModelDTO;
import com.dorsadex.controltower.automl.api.service.IAutomlHyperModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reports which automation configs in an imported project refer to a model code and version that
 * the AutoML hyper-model service does not list. Each such config becomes an import conflict keyed
 * by its original campaign UUID and titled after the matching step campaign. Any exception while
 * fetching or matching is logged and results in an empty map, because conflicts is only reassigned
 * after the stream finishes.
 */
@Service
public class ProjectAutomationService implements IProjectAutomationService {

    private static final Logger logger = LoggerFactory.getLogger(ProjectAutomationService.class);
    private final IAutomlHyperModelService automlHyperModelService;

    @Autowired
    public ProjectAutomationService(IAutomlHyperModelService automlHyperModelService) {
        this.automlHyperModelService = automlHyperModelService;
    }

    /**
     * Returns an empty map when the project has no automation info or configs. Collectors.toMap
     * throws IllegalStateException on a repeated campaign UUID, and the catch block then turns
     * that into an empty result.
     */
    @Override
    public Map<String, AutomlImportConflict> getAutomationImportConflicts(Project project) {
        Map<String, AutomlImportConflict> conflicts = new HashMap<>();
        try {
            if (project.getAutomationInfo() != null && project.getAutomationInfo().getAutomationConfigs() != null) {
                // Hyper models are fetched once and every config is checked against that same
                // list.
                List<AutomlHyperModelDTO> hyperModels = new ArrayList<>(automlHyperModelService.getHyperModels());
                conflicts = project.getAutomationInfo().getAutomationConfigs().stream()
                        .filter(config -> !modelExists(config, hyperModels))
                        .map(config -> toAutomlImportConflict(config, project))
                        .collect(Collectors.toMap(AutomlImportConflict::getOriginalCampaignUuid, config -> config));
            }
        } catch (Exception e) {
            logger.error("Could not get hyper models:", e);
        }
        return conflicts;
    }

    /**
     * True when some hyper model whose name equals the config's model code lists the config's
     * version. For example, code "m" with version "2" matches a model "m" whose versions are [1,
     * 2].
     */
    private boolean modelExists(AutomationConfigDto automationConfig, List<AutomlHyperModelDTO> hyperModels) {
        return hyperModels.stream()
                .filter(hyperModel -> hyperModel.getName().equals(automationConfig.getModelCode()))
                .map(AutomlHyperModelDTO::getVersions)
                .flatMap(Collection::stream)
                .anyMatch(version -> version.equals(automationConfig.getModelVersion()));
    }

    /**
     * The title comes from the step campaigns of the first business-process run's campaign, and is
     * an empty string when no step has the config's original campaign UUID.
     */
    private AutomlImportConflict toAutomlImportConflict(AutomationConfigDto config, Project project) {
        Run run = Iterables.getFirst(project.getBusinessProcesses(), null);
        List<Campaign> campaigns = run.getCampaign().getStepCampaigns();
        String title = campaigns.stream()
                .filter(campaign -> campaign.getUuid().equals(config.getOriginalCampaignUuid()))
                .map(Campaign::getTitle)
                .findFirst().orElse("");

        return new AutomlImportConflict(config.getOriginalCampaignUuid(), title, config.getModelCode(), config.getModelVersion());
    }
}
