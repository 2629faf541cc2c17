/*
 * Produces warnings for the bot steps of a process campaign by walking its non-deleted campaign
 * maps in two separate passes. The first pass flags split-data rules and the multi-column plugin
 * on maps that are streamed or sub-end and link on to a streamed step. The second flags any
 * deprecated web-harvest plugin used by a machine step's config or its included configs. Both
 * passes build their config sets through getValidatedStepConfigs, and their results are merged
 * into one ProcessStepValidationResult.
 */
package com.dorsadex.service.validation;

import com.zallero.crowdcontrol.webharvest.WebHarvestSubsystem;
import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CampaignMapMeta;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessStepValidationService {

    private final IMachineConfigService machineConfigService;
    private final ICampaignMapService campaignMapService;

    @Autowired
    public ProcessStepValidationService(IMachineConfigService machineConfigService,
                                        ICampaignMapService campaignMapService) {
        this.machineConfigService = machineConfigService;
        this.campaignMapService = campaignMapService;
    }

    @Transactional(readOnly = true)
    public ProcessStepValidationResult validateBotSteps(Campaign processCampaign) {
        // Each pass builds its own result, so one step can produce warnings in both.
        ProcessStepValidationResult statelessValidation = validateStatelessSteps(processCampaign);
        ProcessStepValidationResult deprecatedValidation = validateDeprecatedPlugins(processCampaign);

        return ProcessStepValidationResult.merge(statelessValidation, deprecatedValidation);
    }

    private ProcessStepValidationResult validateStatelessSteps(Campaign processCampaign) {
        ProcessStepValidationResult res = new ProcessStepValidationResult();

        boolean consecutiveStatelessSteps;

        for (CampaignMap cm : processCampaign.getNonDeletedCampaignMaps()) {
            BusinessRule rule = cm.getBusinessRule();
            // A map counts as consecutive stateless when it is streamed or sub-end and at least
            // one outgoing link leads to a streamed step; the && short-circuits, so the eager
            // reload runs only for streamed or sub-end maps.
            consecutiveStatelessSteps = cm.isStreamedOrSubEnd() && isStatelessStepAfterSplitData(cm);

            // This warning depends only on the map's business rule, so it can be raised even when
            // the step is not a machine step.
            if (consecutiveStatelessSteps && RuleContextFlagUtils.isSplitData(rule)) {
                String warning = String.format("Split data rule '%s' is not supported between stateless steps.", rule.getName());
                res.addWarning(warning);
            }

            final Campaign step = cm.getCampaign();

            if (consecutiveStatelessSteps && step.isMachine()) {
                // Only machine steps in a consecutive stateless position are searched for the
                // multi-column tag, across their own config and each included config.
                Set<MachineConfig> configs = getValidatedStepConfigs(step);

                List<MachineConfigTagUsage> usages = machineConfigService.findTagUsages(configs, "multi-column");
                if (!usages.isEmpty()) {
                    // Only the first usage's containing config is named, so a step gets one
                    // multi-column warning even if several of its configs use the tag.
                    String configName = usages.iterator().next().getContainingConfig().getName();
                    String template = "The stateless bot step '%s' is not supported the '%s' plugin in the '%s' config.";
                    String warning = String.format(template, step.getTitle(), "multi-column", configName);
                    res.addWarning(warning);
                }
            }
        }

        return res;
    }

    private ProcessStepValidationResult validateDeprecatedPlugins(Campaign processCampaign) {
        ProcessStepValidationResult result = new ProcessStepValidationResult();
        for (CampaignMap cm : processCampaign.getNonDeletedCampaignMaps()) {
            final Campaign step = cm.getCampaign();

            if (step.isMachine()) {
                Set<MachineConfig> configs = getValidatedStepConfigs(step);

                // The deprecated list is read again for each machine step, and each deprecated
                // plugin found adds its own warning, e.g. a step using two deprecated plugins gets
                // two warnings.
                List<String> deprecatedPlugins = WebHarvestSubsystem.getDeprecatedPlugins();
                for (String deprecatedPlugin : deprecatedPlugins) {
                    List<MachineConfigTagUsage> pluginUsages = machineConfigService.findTagUsages(configs, deprecatedPlugin);
                    if (!pluginUsages.isEmpty()) {
                        String warning = String.format("The bot step '%s' contains deprecated plugin '%s' in the config. \r\n" +
                                "You should replace it with new secrets vault plugin", step.getTitle(), deprecatedPlugin);

                        result.addWarning(warning);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gathers the step's own machine config plus its included configs into one set; the step must
     * have a machine config, since its included configs are read without a null check.
     */
    private Set<MachineConfig> getValidatedStepConfigs(Campaign step) {
        Set<MachineConfig> configs = new HashSet<>();
        MachineConfig config = step.getMachineConfig();

        configs.add(config);
        configs.addAll(config.getIncludedConfigs());

        return configs;
    }

    private boolean isStatelessStepAfterSplitData(CampaignMap cm) {
        // Reloads the map with its outcome links fetched eagerly, and falls back to the given map
        // when the reload finds nothing.
        CampaignMap currentStep = campaignMapService.getByIdEager(cm.getId(), CampaignMapMeta.outcomeLinks().toString());
        if (currentStep == null) {
            currentStep = cm;
        }
        // Returns true at the first outgoing link whose target step is streamed; a map with no
        // outcome links returns false.
        for (CompositeStepLink link : currentStep.getOutcomeLinks()) {
            CampaignMap nextStep = link.getToStep();

            if (nextStep.isStreamed()) {
                return true;
            }
        }

        return false;
    }
}
