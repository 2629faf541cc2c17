package com.zallero.requester.service.project.impl;

import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.IIncludedConfigImportService;
import com.zallero.requester.service.project.dto.IncludedConfigResolutionInfo;
import com.zallero.requester.service.project.dto.MachineConfigConflict;
import com.zallero.requester.service.project.dto.PackageImportConflictResolution;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.requester.util.IXmlModificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service walks over imported BP, find Bot step campaigns, enumerates all included configs and starts import for them
 */
@Service
public class IncludedConfigImportService extends BaseImportService implements IIncludedConfigImportService {

    private static final Logger logger = LoggerFactory.getLogger(IncludedConfigImportService.class);

    @Autowired
    private IMachineConfigService machineConfigService;
    @Autowired
    private IXmlModificationService xmlModificationService;
    @Autowired
    private ImportLog importLog;

    @Override
    public void importIncludedConfigs(Project project, XmlImportInfo importInfo, boolean parentForceImported,
                                      IncludedConfigResolutionInfo includedConfigResolution) {
        importLog.addMessage("Start importing of all included configs");
        // Only machine campaigns reachable through composite steps are collected; final-results
        // steps are skipped and other campaign kinds are ignored.
        List<Campaign> botCampaigns = collectBotCampaigns(project);
        for (Campaign botCampaign : botCampaigns) {
            MachineConfig machineConfig = botCampaign.getMachineConfig();
            // Configs without inclusions keep their campaign reference unchanged; only configs
            // with inclusions are walked and re-linked.
            if (!machineConfig.getIncludedConfigs().isEmpty()) {
                importLog.addMessage("Start included configs importing for campaign %s", botCampaign.getTitle());
                String rootInclusionCode = machineConfig.getInclusionCode();
                MachineConfig importedConfig = walkMachineConfigsImport(machineConfig, includedConfigResolution,
                        importInfo, parentForceImported, rootInclusionCode);
                // set finally imported not changed config to campaign (if it was really imported or was skipped during conflict resolution)
                botCampaign.setMachineConfig(importedConfig);
            }
        }
        importLog.addMessage("End importing of all included configs");
    }

    /**
     * Collect all Machine campaigns for later enhancing them with imported machine configs
     */
    private List<Campaign> collectBotCampaigns(Project project) {
        List<Campaign> res = new ArrayList<>();
        for (Run bpRun : project.getBusinessProcesses()) {
            Campaign campaign = bpRun.getCampaign();
            putBotCampaigns(campaign, res);
        }
        return res;
    }

    /*
    * @param campaigns - result param for found botCampaigns
    */
    private void putBotCampaigns(Campaign campaign, List<Campaign> campaigns) {
        // Recursion descends through nested composite campaigns, so a machine step several levels
        // deep is still collected.
        if (campaign.isComposite()) {
            for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
                // Final-results steps are not descended into, so machine campaigns under them are
                // never collected.
                if (campaignMap.isFinalResultsStep()) {
                    continue;
                }
                Campaign campaignItem = campaignMap.getCampaign();
                putBotCampaigns(campaignItem, campaigns);
            }
        }
        else if (campaign.isMachine()) {
            campaigns.add(campaign);
        }
    }

    /**
     * Recursive walk machine configs import.
     * @param rootInclusionCode - for imported machine config to synchronize inclusion code with including element
     */
    private MachineConfig walkMachineConfigsImport(MachineConfig localRoot, IncludedConfigResolutionInfo includedConfigResolution,
                                                   XmlImportInfo importInfo, boolean parentForceImported,
                                                   String rootInclusionCode) {

        // intentionally used here the same name for local and subprocess imported objects
        // because actual purpose of the alg outside of loop to add top local object to processedIncludedConfigs
        MachineConfig machineConfigForProcess = localRoot;

        // Captured before conflict resolution, so by default the packaged object's own inclusions
        // are walked even when the resolved config is a different object.
        Set<MachineConfig> incudedConfigsToDeepWalk = machineConfigForProcess.getIncludedConfigs();

        // applies config version not linked with included id (updated)
        ImmutablePair<MachineConfig, Set<MachineConfig>> res = resolveMachineConfigConflicts(importInfo,
                machineConfigForProcess, includedConfigResolution);
        // After SKIP_IMPORT or CREATE_WITH_NEW_NAME this is the existing or renamed config rather
        // than the packaged one.
        machineConfigForProcess = res.getKey();

        // TODO if in case of conflict resolution changed content of local object to existed, we have to process included
        // elements of local object, but processed should be to whom they point (because other local objects could point
        // to included element of synchronized by version local elements and should synchronize)
        // also included returned by res is suitable to pass to process in case of local version changed
        if (res.getValue() != null) {
            // Only SKIP_IMPORT returns a set here; the existing config's inclusions are then
            // walked instead of the packaged ones.
            incudedConfigsToDeepWalk = res.getValue();
        }

        Set<MachineConfig> processedIncludedConfigs = new HashSet<>();
        // collect links resolution, same as was done after importObjectWithCheck
        Map<String, String> inclusionCodeChanges = new HashMap<>();
        // walk included machine configs
        for (MachineConfig mc : incudedConfigsToDeepWalk) {
            // The code is read before recursion because the recursive call can return a config
            // whose inclusion code differs, for example after a rename.
            String inclusionCodeInitial = mc.getInclusionCode();
            MachineConfig processedMachineConfig = walkMachineConfigsImport(mc, includedConfigResolution, importInfo,
                    parentForceImported, rootInclusionCode);
            String inclusionCodeActual = processedMachineConfig.getInclusionCode();
            // The processed set holds the returned objects, so inclusions end up pointing at
            // imported or existing configs and no longer at packaged ones.
            processedIncludedConfigs.add(processedMachineConfig);
            // if inclusion code was changed, need to process current config and replace old inclusion codes
            if (!inclusionCodeInitial.equals(inclusionCodeActual)) {
                // Example: a child renamed from "a" to "a_1" records a->a_1, and the parent's
                // include-config code attributes are rewritten below.
                inclusionCodeChanges.put(inclusionCodeInitial, inclusionCodeActual);
            }
        }
        // replace inclusions with imported machine configs
        machineConfigForProcess.setIncludedConfigs(processedIncludedConfigs);

        // Content is rewritten only when some child changed its code; otherwise the packaged
        // content goes to import untouched.
        if (!inclusionCodeChanges.isEmpty()) {
            String configParentDescr = ImportLog.getObjectDescriptionForLog(machineConfigForProcess);
            // replace content
            String contentUpdated = machineConfigForProcess.getContent();
            for (Map.Entry<String, String> entryReplItem : inclusionCodeChanges.entrySet()) {
                String initialCode = entryReplItem.getKey();
                String replacementCode = entryReplItem.getValue();
                // Each mapping rewrites only the code attribute of include-config elements equal
                // to the old code; replacements apply one after another in map order.
                contentUpdated = xmlModificationService.updateAttributeValue(contentUpdated, "include-config", "code",
                        initialCode, replacementCode);
                importLog.addMessage("Replaced inclusion '%s' with '%s' in config '%s'", initialCode,
                        replacementCode, configParentDescr);
            }
            machineConfigForProcess.setContent(contentUpdated);
        }

        String includedConfigDescr = ImportLog.getObjectDescriptionForLog(machineConfigForProcess);
        importLog.logInfo(logger, "Importing included config '%s'", includedConfigDescr);

        // The rewritten content is kept here because the object returned by the import may be an
        // existing config that does not carry it.
        String contentChangedNotSaved = machineConfigForProcess.getContent();
        // object path: grand-parent process -> parent task -> included config
        XmlImportStatus status = importObjectWithCheck(machineConfigForProcess, importInfo, parentForceImported);

        MachineConfig machineConfigImported = (MachineConfig) status.getObject();
        // move from imported bp to included config, and if it wasn't replaced with existed config (rename is not in count)
        if (rootInclusionCode != null && !rootInclusionCode.equals(machineConfigForProcess.getInclusionCode())) {
            // for non-top level machine config imported is additional, so not in the wrong chain
            machineConfigImported.setInclusionCode(machineConfigForProcess.getInclusionCode());
        }
        // Newly imported configs are recorded in the import info; skipped or conflicting ones are
        // not recorded there.
        if (status.getStatus() == XmlImportStatus.Status.IMPORTED) {
            importInfo.addImportedObject(machineConfigImported);
        } else {
            // A config that was not newly imported gets its updated inclusion content saved
            // directly, but only when some child code changed.
            if (!inclusionCodeChanges.isEmpty()) {
                // save content with updated inclusion codes (needed for synchronization, or when need change inclusion code
                // of skipped or conflicted config)

                machineConfigImported.setContent(contentChangedNotSaved);
                machineConfigService.save(machineConfigImported);
                importLog.addMessage("Save updated content for Machine config with inclusion code '%s' ",
                        machineConfigImported.getInclusionCode());
            }
        }

        return machineConfigImported;
    }

    /**
     * Resolve inclusion conflicts.
     * Second parameter of result Pair is used to collect processed included configs
     */
    private ImmutablePair<MachineConfig, Set<MachineConfig>> resolveMachineConfigConflicts(XmlImportInfo importInfo,
                                                                                           MachineConfig machineConfig, IncludedConfigResolutionInfo includedConfigResolution) {
        // Conflicts are keyed by inclusion code, so a config whose code has no entry keeps its
        // packaged object and no replacement inclusions.
        Map<String, MachineConfigConflict> includedConfigConflicts = importInfo.getConfigConflicts();
        String inclusionCode = machineConfig.getInclusionCode();
        MachineConfigConflict conflict = includedConfigConflicts.get(inclusionCode);
        MachineConfig resultMachineConfig = machineConfig;
        Set<MachineConfig> changedIncludedConfig = null;
        // such conflict is for children, machine configs on outer level without conflict and shouldn't be linked with
        // included config by inclusion code
        if (conflict != null) {
            PackageImportConflictResolution resolution = conflict.getResolution();
            if (resolution == PackageImportConflictResolution.SKIP_IMPORT) {
                importLog.addMessage("Machine config with included code '%s' was changed with existed machine config",
                        inclusionCode);
                // TODO now in additional to version map we check existence machine config by inclusion code in two situations
                // local version case here, and in ImportPackageService, should implement any way pass actual objects and
                // refactor import methods to make it more clear, and ability to easy change state of deeper local objects
                // should look are there exist any local objects, which will break the same way as MC
                resultMachineConfig = includedConfigResolution.getExistedMachineConfigs().get(inclusionCode);
                changedIncludedConfig = resultMachineConfig.getIncludedConfigs();
            }
            if (resolution == PackageImportConflictResolution.CREATE_WITH_NEW_NAME) {
                // use map indexed by version set earlier
                String packagedVersionUuid = machineConfig.getVersion().getVersionUuid();
                // Renamed configs are looked up by the packaged version uuid rather than by
                // inclusion code, so the lookup still works after the code changed.
                resultMachineConfig = includedConfigResolution.getSavedWithRenameMachineConfigs().get(packagedVersionUuid);
                importLog.addMessage("Machine config with included code '%s' was changed with renamed config, " +
                        "new inclusion code is '%s'", inclusionCode, resultMachineConfig.getInclusionCode());
            }
            // TODO there are case not yet covered here, when just set new name (no version update, nested configs)
        }
        // The right side is null unless SKIP_IMPORT applied; the caller relies on null to mean
        // keep the packaged inclusions.
        return new ImmutablePair<>(resultMachineConfig, changedIncludedConfig);
    }
}
