package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.project.IRecorderPluginUsageService;
import com.zallero.requester.service.project.dto.RecorderScriptUsage;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;
import com.zallero.dorsadex.repository.recorder.RecorderScriptRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects the recorder scripts referenced by a campaign's machine steps. A composite campaign's
 * steps are walked, skipping final-results steps and keeping only machine campaigns. Each step's
 * machine config is scanned for "recorder" tags, and each tag's recorder-script-uuid attribute is
 * looked up in the repository. Each result pairs the script with the config that contains the tag,
 * and a non-composite campaign yields an empty set.
 */
@Service
public class RecorderPluginUsageService implements IRecorderPluginUsageService {

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IMachineConfigService machineConfigService;

    @Autowired
    private RecorderScriptRepository recorderScriptRepository;

    /**
     * Runs in a read-only transaction. PackageService.createProjectFromRun groups the returned set
     * by machine config UUID.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<RecorderScriptUsage> findRecorderPluginScript(Long campaignId) {
        Campaign campaign = campaignService.getById(campaignId);
        Set<RecorderScriptUsage> usedRecorderScripts = new HashSet<>();
        if (campaign.isComposite()) {
            for (CampaignMap step : campaign.getCampaignMaps()) {
                // Final-results steps are skipped because only the earlier steps are searched for
                // machine configs.
                if (step.isFinalResultsStep()) {
                    continue;
                }
                Campaign stepCampaign = step.getCampaign();

                // Only machine campaigns are scanned, since only they supply a machine config.
                if (stepCampaign.isMachine()) {
                    usedRecorderScripts
                            .addAll(findUsedRecorderPluginInBotTask(stepCampaign.getMachineConfig()));
                }
            }
        }

        return usedRecorderScripts;
    }

    /**
     * Builds one usage per "recorder" tag in the config. Each script is looked up by the tag's
     * recorder-script-uuid attribute and paired with the tag usage's containing config, not with
     * the machineConfig argument itself.
     */
    private Set<RecorderScriptUsage> findUsedRecorderPluginInBotTask(MachineConfig machineConfig) {
        Set<RecorderScriptUsage> res = new HashSet<>();
        List<MachineConfigTagUsage> recorderPluginUsages = machineConfigService
                .findTagUsages(machineConfig, "recorder");
        for (MachineConfigTagUsage botTaskTagUsage : recorderPluginUsages) {
            String recorderScriptUUID = botTaskTagUsage.getAttributes().get("recorder-script-uuid");
            RecorderScript recorderScript = recorderScriptRepository.findByUUID(recorderScriptUUID);
            RecorderScriptUsage recorderScriptUsage = new RecorderScriptUsage(recorderScript, botTaskTagUsage.getContainingConfig());
            res.add(recorderScriptUsage);
        }
        return res;
    }
}
