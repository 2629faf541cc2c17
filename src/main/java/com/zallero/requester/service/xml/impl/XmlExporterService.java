/*
 * Serializes runs, campaigns and projects to an XML string, first preparing each object graph so
 * the output carries the business rules, inner campaigns and work-setting rules they refer to. The
 * public entry points load the objects and call initCampaignForExport, which recurses into inner
 * campaigns named in a composite structure XML, and initUseCasesForExport. They then hand the list
 * to export, which wraps each object in a container and writes it through XmlExporterUtil with
 * JAXB, decoding the bytes as UTF-8. exportProject temporarily points runs at requested campaigns
 * and restores their original values once the XML is built. Export failures are logged and yield
 * null.
 */
package com.zallero.requester.service.xml.impl;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.model.XmlObjectContainer;
import com.zallero.requester.export.xml.model.XmlObjectListWrapper;
import com.zallero.requester.export.xml.util.XmlExporterUtil;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.requester.service.xml.IXmlExporterService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.dorsadex.utils.CampaignStructureUtils;
import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class XmlExporterService implements IXmlExporterService {

    private static final Logger logger = LoggerFactory.getLogger(XmlExporterService.class);

    @Autowired
    private IRunService runService;
    @Autowired
    private IWorkSettingService workSettingService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IRuleService ruleService;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private ICompositeWorkSettingService compositeWorkSettingService;
    @Autowired
    private IAutomationConfigService automationConfigService;

    /**
     * A null UUID returns null. Otherwise the run is loaded with its export data, its campaign is
     * prepared, and it is exported as a one-element list inside one read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public String exportRun(String runUUID) {
        if(runUUID != null) {
            Run run = runService.getByUUIDForExport(runUUID);
            initCampaignForExport(run.getCampaign());
            return export(Collections.singletonList(run));
        } else {
            return null;
        }
    }

    /**
     * Returns null when none of the ids resolve to a campaign. Otherwise every campaign is
     * prepared, its use-case work-setting rules are initialised, and all campaigns go into one XML
     * document.
     */
    @Override
    @Transactional(readOnly = true)
    public String exportCampaigns(List<Long> campaignIds) {
        List<Campaign> campaigns = campaignService.getByIdsForExport(campaignIds);
        if (campaigns.isEmpty()) {
            return null;
        }
        for (Campaign campaign : campaigns) {
            initCampaignForExport(campaign);
        }
        initUseCasesForExport(campaigns);
        return export(campaigns);
    }

    /**
     * runCampaignIndex maps a run id to the campaign id the run should be exported with, and
     * dataStoreIds names the data stores to include. Business processes and project data stores
     * are cleared first, so only what this call adds ends up in the export.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public String exportProject(Project project, Map<Long, Long> runCampaignIndex, Set<Long> dataStoreIds) {
        project.clearBusinessProcesses();
        project.getProjectDataStores().clear();

        // Original values are keyed by run UUID so the restore loop can put them back after the
        // XML is built.
        Map<String, Campaign> originalCampaigns = new HashMap<>();
        Map<String, CampaignMap> originalCampaignMaps = new HashMap<>();
        Map<String, String> originalStepDescriptions = new HashMap<>();

        // Save the original campaign data used by each run,
        // then set the requested campaign version for export
        for (Map.Entry<Long, Long> runEntry : runCampaignIndex.entrySet()) {
            Run run = runService.getById(runEntry.getKey());

            originalCampaigns.put(run.getUuid(), run.getCampaign());
            originalCampaignMaps.put(run.getUuid(), run.getCampaignMap());
            originalStepDescriptions.put(run.getUuid(), run.getDescription().getStepDescription());

            Long campaignId = runEntry.getValue();
            // When the requested campaign differs, the campaign map and step description are
            // nulled so they are not exported alongside the replacement. A run on campaign 5
            // mapped to 8 loads campaign 8 and clears both values, while a run mapped to 5 keeps
            // them.
            if (!run.getCampaign().getId().equals(campaignId)) {
                Campaign campaign = campaignService.getById(campaignId);
                run.setCampaign(campaign);
                run.setCampaignMap(null);
                run.getDescription().setStepDescription(null);
            }
            
            project.addBusinessProcess(run);
            initCampaignForExport(run.getCampaign());
            initUseCasesForExport(Collections.singletonList(run.getCampaign()));
            // export the automation use cases of the run's campaigns
            project.getAutomationUseCases().addAll(findAutomationUseCases(run));
        }

        for (long dataStoreId : dataStoreIds) {
            ExternalDataStore dataStore = dataStoreService.getById(dataStoreId);
            project.addDataStore(dataStore);
        }

        // The whole project, with its runs, use cases and data stores, is serialized as a single
        // object.
        String exportedProject = export(Collections.singletonList(project));

        // Restore the original campaign, campaign map and step description of the runs
        for (Map.Entry<Long, Long> runEntry : runCampaignIndex.entrySet()) {
            // Every run in the index is reloaded and all three values are reset, including runs
            // whose campaign was never swapped, which simply get their own values back.
            Run run = runService.getById(runEntry.getKey());
            run.setCampaign(originalCampaigns.get(run.getUuid()));
            run.setCampaignMap(originalCampaignMaps.get(run.getUuid()));
            run.getDescription().setStepDescription(originalStepDescriptions.get(run.getUuid()));
        }

        return exportedProject;
    }

    /**
     * Collects the ids of use cases referenced by automation configs. For a composite run the
     * configs are looked up by UUID for each human campaign among its campaign maps. Otherwise the
     * active campaign's own config is used. The set removes duplicate ids, and the loaded use
     * cases get their campaigns prepared.
     */
    private List<CompositeWorkSetting> findAutomationUseCases(Run run) {
        List<CompositeWorkSetting> results = new ArrayList<>();
        Set<Long> useCaseIds = new HashSet<>();
        if (run.isComposite()) {
            for (CampaignMap campaignMap : run.getCampaign().getCampaignMaps()) {
                final Campaign campaign = campaignMap.getCampaign();
                if (campaign.isHuman()) {
                    // a human campaign may have an automation config referencing a use case
                    final AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(campaign.getUuid());
                    addUseCaseIdToExport(useCaseIds, automationConfig);
                }
            }
        } else {
            final AutomationConfig automationConfig = run.getActiveCampaign().getAutomationConfig();
            addUseCaseIdToExport(useCaseIds, automationConfig);
        }

        // The lookup is skipped when no automation config referenced a use case, leaving the
        // result empty.
        if (!useCaseIds.isEmpty()) {
            results.addAll(compositeWorkSettingService.getByIds(useCaseIds));
        }
        initCampaignsForCompositeWorkSettings(results);

        return results;
    }

    private void addUseCaseIdToExport(Set<Long> useCaseIds, AutomationConfig automationConfig) {
        // A campaign without an automation config contributes no use case.
        if (automationConfig != null) {
            useCaseIds.add(automationConfig.getUseCase().getId());
        }
    }

    @Override
    public <T extends XmlExportImportObject> String export(List<T> xmlObjects) {
        // Campaigns of any CompositeWorkSetting in the list are prepared before serialization;
        // other object types pass through untouched.
        initCampaignsForCompositeWorkSettings(xmlObjects);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XmlObjectListWrapper objectListWrapper = new XmlObjectListWrapper();

            List<XmlObjectContainer> objectContainerList = XmlExporterUtil.createObjectContainerList(xmlObjects);

            objectListWrapper.setObjects(objectContainerList);
            XmlExporterUtil.exportObjectToXml(objectListWrapper, out);

            return out.toString(Charsets.UTF_8.name());

        } catch (UnsupportedEncodingException e) {
            logger.error("Fail to get content", e);
        } catch (IOException e) {
            logger.error("Failed to close stream", e);
        } catch (JAXBException e) {
            logger.error("Failed to export object", e);
        }
        // Reached only after one of the logged exceptions, so callers receive null for a failed
        // export.
        return null;
    }


    @Override
    public String getCampaignExportFileName(List<Long> campaignIds) {
        String fileName;
        // More than one id gives the generic name "campaigns", while a single id gives "campaign_"
        // followed by that campaign's UUID. An empty list reaches get(0), which throws
        // IndexOutOfBoundsException.
        if (campaignIds.size() > 1) {
            fileName = "campaigns";
        } else {
            final Long campaignId = campaignIds.get(0);
            final Campaign campaign = campaignService.getById(campaignId);
            fileName = "campaign_" + campaign.getUuid();
        }
        return fileName;
    }

    /**
     * Initialize Campaign for composite work settings
     */
    private <T extends XmlExportImportObject> void initCampaignsForCompositeWorkSettings(List<T> xmlObjects) {
        for (T xmlObject : xmlObjects) {
            if (xmlObject instanceof CompositeWorkSetting) {
                Campaign campaign = ((CompositeWorkSetting) xmlObject).getCampaign();
                if (campaign != null) {
                    initCampaignForExport(((CompositeWorkSetting) xmlObject).getCampaign());
                }
            }
        }
    }

    /**
     * Find and initialize business rules and {@link Campaign}s for
     * {@link Campaign} according to composite structure xml
     */
    private void initCampaignForExport(Campaign campaign) {
        // The structure is cleaned before its XML is read, so rule and task UUIDs come from the
        // cleaned structure.
        CampaignStructureUtils.cleanCampaignStructure(campaign);

        String structureXml = campaign.getCompositeStructureXml();
        if (campaign.isComposite()) {
            Set<String> rules = CampaignUtils.getRuleUUIDsFromStructure(structureXml);
            Set<String> tasks = CampaignUtils.getTaskUUIDsFromStructure(structureXml);

            // UUIDs already reachable through campaign maps are removed, so only rules and tasks
            // named in the structure but not mapped are fetched. For example, a structure with
            // rules A and B and a map using A leaves only B to load.
            for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
                rules.remove(campaignMap.getBusinessRule().getUuid());
                tasks.remove(campaignMap.getCampaign().getUuid());
            }

            if (!rules.isEmpty()) {
                campaign.setBusinessRules(ruleService.getByUUIDs(rules, "template"));
            }

            if (!tasks.isEmpty()) {
                campaign.setCampaigns(campaignService.getByUUIDsWithDependencies(tasks));
                for (Campaign innerCampaign : campaign.getCampaigns()) {
                    // Recursion prepares nested composite campaigns the same way. It stops at
                    // campaigns that are not composite or that have no unmapped tasks.
                    initCampaignForExport(innerCampaign);
                }
            }
        }
    }

    /**
     * For a composite campaign, only non-deleted maps pointing at human campaigns are handled; a
     * non-composite campaign is handled directly.
     */
    private void initUseCasesForExport(List<Campaign> campaigns) {
        for (Campaign campaign : campaigns) {
            if (campaign.isComposite()) {
                Iterable<CampaignMap> campaignMaps = campaign.getNonDeletedCampaignMaps();
                for (CampaignMap campaignMap : campaignMaps) {
                    if (campaignMap.getCampaign().isHuman()) {
                        initCampaignUseCaseForExport(campaignMap.getCampaign());
                    }
                }
            } else {
                initCampaignUseCaseForExport(campaign);
            }
        }
    }

    private void initCampaignUseCaseForExport(Campaign campaign) {
        final Question question = campaign.getQuestion();
        // Campaigns without a question have no work setting to initialise.
        if (question != null) {
            workSettingService.initWorkSettingRulesForExport(question.getWorkSetting());
        }
    }
}
