/*
 * Supplies the use cases that automation configs refer to during a project import. One path
 * imports every use case attached to the project as a new entity and records how source UUIDs map
 * to the imported ones. The other path collects the use cases already referenced by the imported
 * runs' step configs, moving each to the latest version of its chain.
 */
package com.zallero.requester.service.xml;

import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportAutomationUseCaseService extends BaseImportService {

    private static final Logger logger = LoggerFactory.getLogger(ImportAutomationService.class);

    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private ICompositeWorkSettingService compositeWorkSettingService;
    @Autowired
    private ImportLog importLog;

    public List<CompositeWorkSetting> importAutomationUseCases(Project project) {
        List<CompositeWorkSetting> result = new ArrayList<>();
        XmlImportInfo importInfo = new XmlImportInfo(CompositeWorkSetting.class, true);
        // Each use case is imported in CREATE_NEW_ENTITIES mode, and the imported copy's UUID is
        // read back from the returned status.
        importInfo.setImportMode(PackageImportMode.CREATE_NEW_ENTITIES);

        Map<String, String> useCaseUuidMapping = new HashMap<>();

        for (CompositeWorkSetting sourceUseCase: project.getAutomationUseCases()) {
            try {
                String useCaseDescription = ImportLog.getObjectDescriptionForLog(sourceUseCase);
                importLog.logInfo(logger, "Import of attached automation use case '%s'", useCaseDescription);
                XmlImportStatus status = importObjectWithCheck(sourceUseCase, importInfo, false);
                CompositeWorkSetting importedUseCase = (CompositeWorkSetting) status.getObject();
                // Example: a source use case "a" imported as "b" adds the pair a to b.
                useCaseUuidMapping.put(sourceUseCase.getUuid(), importedUseCase.getUuid());
                result.add(importedUseCase);
            } catch (Exception e) {
                logger.error("Failed to import project {}", project.getName(), e);
                throw new IllegalArgumentException("Failed to import project '" + project.getName() + "'", e);
            }
        }

        // The mapping is applied only when automation info exists, so that its recommendations
        // name the imported use cases.
        if (project.getAutomationInfo() != null) {
            project.getAutomationInfo().updateUseCaseUUIDs(useCaseUuidMapping);
            importLog.logInfo(logger, "Update of use case UUIDs with mapping '%s'", useCaseUuidMapping);
        }

        return result;
    }

    /**
     * The result is not deduplicated: two steps that use the same use case add it twice.
     */
    List<CompositeWorkSetting> getExistingAutomationUseCases(List<Run> importedRuns) {
        List<CompositeWorkSetting> compositeWorkSettings = new ArrayList<>();

        for (Run importedRun: importedRuns) {
            if (importedRun.isComposite()) {
                for (CampaignMap campaignMap: importedRun.getCampaign().getCampaignMaps()) {
                    Campaign stepCampaign = campaignMap.getCampaign();
                    if (stepCampaign.isHuman()) {
                        AutomationConfig automationConfig = stepCampaign.getAutomationConfig();
                        if (automationConfig != null) {
                            getCurrentCompositeWorkSetting(compositeWorkSettings, automationConfig);
                        }
                    }
                }
            } else {
                // Non-composite runs reload the active campaign by UUID through the campaign
                // service before reading its config, while composite steps use the campaign
                // already in memory.
                Campaign activeCampaign = campaignService.getByUUID(importedRun.getActiveCampaign().getUuid());
                AutomationConfig automationConfig = activeCampaign.getAutomationConfig();
                if (automationConfig != null) {
                    getCurrentCompositeWorkSetting(compositeWorkSettings, automationConfig);
                }
            }
        }

        return compositeWorkSettings;
    }

    /**
     * Adds the config's use case when it is last in its chain. Otherwise it finds the chain's last
     * version, adds that and repoints the config to it. A missing use case, or a chain with no
     * last version, adds nothing.
     */
    private void getCurrentCompositeWorkSetting(List<CompositeWorkSetting> compositeWorkSettings, AutomationConfig automationConfig) {
        CompositeWorkSetting compositeWorkSetting = compositeWorkSettingService.getById(automationConfig.getUseCase().getId());
        if (compositeWorkSetting == null) {
            logger.warn("CompositeWorkSetting with id {} was not found", automationConfig.getUseCase().getId());
        } else if (compositeWorkSetting.getVersion().isLastInChain()) {
            compositeWorkSettings.add(compositeWorkSetting);
        } else {
            logger.warn("CompositeWorkSetting with id {} is not last in chain. Update to last version", automationConfig.getUseCase().getId());

            List<? extends Chain> chains = chainRepository.findAllChainVersions(compositeWorkSetting);
            Optional<? extends Chain> chain = chains.stream().filter(o -> o.getVersion().isLastInChain()).findFirst();
            chain.ifPresent(o -> {
                CompositeWorkSetting lastVersion = (CompositeWorkSetting) o;
                compositeWorkSettings.add(lastVersion);
                automationConfig.setUseCase(lastVersion);
            });
        }
    }
}
