/*
 * Imports a Run from XML as a new draft run, in a fixed order. First the run description, tags and
 * field schema are wired up and imported. Next the campaign is imported; when a campaign in the
 * same chain already exists, the last run of that campaign supplies the sandbox flag, workforce
 * and prices, and renamed data stores are repointed. Then run-specific fields such as id, UUID,
 * start date and status are reset, and the bonus strategy, creator and task display priority are
 * set. Finally, composite campaigns get their step descriptions re-keyed or shared between run and
 * campaign, and the run is saved.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.account.model.User;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunAttribute;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.RunTag;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.project.IDataStoreUsageService;
import com.zallero.requester.service.project.dto.DataStoreUsage;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.repository.interceptor.ICurrentUserProvider;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportRunService extends BaseImportService implements IElementImportService<Run> {

    private static final Logger logger = LoggerFactory.getLogger(ImportTaskDisplayPriorityService.class);

    @Autowired
    private IWorkforceService workforceService;

    @Autowired
    private IRunService runService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private ICurrentUserProvider userProvider;

    @Autowired
    private IExternalDataStoreService dataStoreService;
    
    @Autowired
    private IDataStoreUsageService dataStoreUsageService;
    
    @Autowired
    private ImportLog importLog;

    @Override
    public XmlImportStatus importObject(Run run, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // The description is prepared first because importCampaign reads its step description and,
        // for package imports, writes workforce and prices onto it.
        importRunDescription(run, forceImportInfo, parentForceImported);
        importRunTags(run);

        FieldSchema importedSchema = importWorkSpacePreviewScheme(
                run.getFieldSchema(), forceImportInfo, parentForceImported);
        run.setFieldSchema(importedSchema);

        // The campaign must be imported before initRunSpecificProperties and the step-description
        // sync, because both read the imported campaign.
        importCampaign(run, forceImportInfo, parentForceImported);
        initRunSpecificProperties(run);
        importBonusStrategy(run, forceImportInfo, parentForceImported);

        // When only the express license type is present, a creator already on the run is kept and
        // the current user is just a fallback; otherwise the current user always becomes the
        // creator.
        if (ProductLicenseContextHolder.hasOnlyExpressType()) {
            run.setCreatedBy(Optional.ofNullable(run.getCreatedBy()).orElse(userProvider.getCurrentUser()));
        } else {
            run.setCreatedBy(userProvider.getCurrentUser());
        }
        importTaskDisplayPriority(run, forceImportInfo, parentForceImported);

        // This runs after the campaign import because it relies on the imported child campaigns'
        // new UUIDs and original UUIDs.
        synchroniseCampaignStepDescriptionWithRunStepDescription(run);

        if (forceImportInfo.isPersistObjects()) {
            boolean forceImport = run.getId() != null;
            Run savedRun = runService.save(run);
            importLog.logInfo(logger, "Imported draft run UUID='%s'", run.getUuid());
            logger.info("{}Imported {}", forceImport ? "Force " : "", savedRun);
            return forceImportInfo.getStatus().imported(savedRun);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, run, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
    }

    @Override
    public Class<Run> getImportClass() {
        return Run.class;
    }

    private void importRunDescription(Run run, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        RunDescription description = run.getDescription();
        if (description != null) {
            // Each run attribute gets its back-reference to the description; the description then
            // gets the default workforce, and its preview scheme is replaced by the imported one.
            for (RunAttribute runAttribute : description.getAttributes()) {
                runAttribute.setDescription(description);
            }

            description.setWorkforce(workforceService.getDefaultConfig());

            FieldSchema previewSchema = description.getWorkSpacePreviewScheme();
            FieldSchema importedPreviewSchema = importWorkSpacePreviewScheme(previewSchema, forceImportInfo,
                    parentForceImported);
            description.setWorkSpacePreviewScheme(importedPreviewSchema);
        }
    }

    private void importRunTags(Run run) {
        // Only sets each tag's back-reference to the run; tags are not imported as separate
        // objects.
        for (RunTag runTag : run.getRunTags()) {
            runTag.setRun(run);
        }
    }

    private void importCampaign(Run run, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        Campaign campaign = run.getCampaign();
        if (campaign != null) {
            // The incoming UUID is captured before the import and stored as the imported
            // campaign's original UUID, which the step-description re-keying later matches
            // against.
            String originalUUID = campaign.getUuid();
            // Takes the last campaign already stored under the same chain UUID, or null when the
            // chain has none; its latest active run supplies the sandbox flag, workforce and
            // prices.
            Campaign existingCampaign = Iterables.getLast(
                    campaignService.getByChainUuid(campaign.getVersion().getChainUuid()), null);
            if (existingCampaign != null) {
                existingCampaign.setOriginalUuid(campaign.getUuid());
            }
            Run existingRun = (existingCampaign != null)
                    ? runService.findLastRunByActiveCampaign(existingCampaign.getId())
                    : null;
            // The campaign takes the run description's step description before its import, so a
            // run with a campaign must also have a description.
            campaign.setStepDescription(run.getDescription().getStepDescription());

            XmlImportStatus campaignStatus = importObjectWithCheck(campaign, forceImportInfo, parentForceImported);
            Campaign importedCampaign = (Campaign) campaignStatus.getObject();
            importedCampaign.setOriginalUuid(originalUUID);

            // changedDataStoreNames maps an old data store name to its new one; the imported
            // campaign's stored usages are rewritten only when that map has entries.
            if (!forceImportInfo.getChangedDataStoreNames().isEmpty()) {
                updateChangedDataStoreIds(importedCampaign.getId(), forceImportInfo);
            }

            // The new run keeps the sandbox setting of the last run of the existing campaign in
            // the chain.
            if (existingRun != null) {
                run.setSandboxInd(existingRun.isSandboxInd());
            }

            if (importedCampaign.isSingle() && importedCampaign.isHuman()) {

                // existingRun is non-null only when existingCampaign was found, so the isDeleted
                // check below always has a campaign to call.
                if (existingRun != null && forceImportInfo.isPackageImport()) {
                    Workforce existingWorkforce = existingRun.getDescription().getWorkforce();
                    importedCampaign.getQuestion().setWorkforce(existingWorkforce);
                    importLog.logInfo(logger, "Applied existing workforce '%s'", existingWorkforce);

                    Set<CrowdPrice> existingPrices = existingRun.getDescription().getCrowdPrices();
                    importedCampaign.getQuestion().setCrowdPrices(existingPrices);
                    importLog.logInfo(logger, "Applied existing prices '%s'", existingPrices);

                    run.getDescription().setWorkforce(existingWorkforce);
                    run.getDescription().setCrowdPrices(existingPrices);

                    // if a new Campaign is going to be created, reset the automation config
                    if (forceImportInfo.getImportMode() == PackageImportMode.CREATE_NEW_ENTITIES || existingCampaign.isDeleted()) {
                        importedCampaign.setAutomationConfig(null);
                    }
                }

                // Package imports align the chain versions of the imported question and campaign
                // with the package, whether or not an existing run was found.
                if (forceImportInfo.isPackageImport()) {
                    chainService.updateChainVersionToPackageVersion(importedCampaign.getQuestion(),
                            campaign.getQuestion(),
                            forceImportInfo.getOverwriteChangeSet());
                    chainService.updateChainVersionToPackageVersion(importedCampaign, campaign,
                            forceImportInfo.getOverwriteChangeSet());
                }
            }

            run.setCampaign(importedCampaign);
        }
    }

    private void initRunSpecificProperties(Run run) {
        // Clearing the id makes the save create a new run row. A UUID that is already used is
        // replaced by a fresh one, and the root run UUID is set to the run's final UUID.
        run.setId(null);

        Run sameRunByUuid = runService.getByUUID(run.getUuid());
        if (sameRunByUuid != null) {
            run.setUuid(UUIDUtils.generateUUID());
        }

        run.setRootRunUUID(run.getUuid());
        run.setStartDate(new Date());

        run.setStatus(RunStatusEnum.DRAFT);
        Campaign campaign = run.getCampaign();
        // Composite campaigns mark the run composite with a draft business process status, human
        // campaigns link the run to the campaign's question, and any other kind sets neither; the
        // campaign must be non-null here.
        if (campaign.isComposite()) {
            run.setExecutingType(ExecutingTypeEnum.COMPOSITE);
            run.setBusinessProcessStatus(BusinessProcessStatusEnum.DRAFT);
        } else if (campaign.isHuman()) {
            run.setQuestion(campaign.getQuestion());
        }
    }

    private void importBonusStrategy(Run run, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        BonusStrategy bonusStrategy = run.getBonusStrategy();
        if (bonusStrategy != null) {
            XmlImportStatus bonusStatus = importObjectWithCheck(bonusStrategy, forceImportInfo, parentForceImported);
            BonusStrategy importedBonusStrategy = (BonusStrategy) bonusStatus.getObject();
            run.setBonusStrategy(importedBonusStrategy);
        }
    }

    private void importTaskDisplayPriority(Run run, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        TaskDisplayPriority taskDisplayPriority = run.getTaskDisplayPriority();
        if (taskDisplayPriority != null) {
            XmlImportStatus priorityStatus = importObjectWithCheck(taskDisplayPriority, forceImportInfo,
                    parentForceImported);
            TaskDisplayPriority importedPriority = (TaskDisplayPriority) priorityStatus.getObject();
            run.setTaskDisplayPriority(importedPriority);
        }
    }
    
    /**
     * Example: with the changed map {orders → orders2}, a usage whose store is named orders and
     * that has a machine config gets its config content rewritten from orders to the name of the
     * store found for orders2. Usages without a store or config go to the question update when
     * they have a question.
     */
    private void updateChangedDataStoreIds(Long campaignId, XmlImportInfo importInfo) {
    	Set<DataStoreUsage> usages = dataStoreUsageService.findUsedDataStores(campaignId);
        for (DataStoreUsage usage : usages) {
            MachineConfig config = usage.getConfig();
            Question question = usage.getQuestion();
            if (usage.getDataStore() == null || config == null) {
                if (question != null) {
                    updateDataStoreIdsInQuestion(usage, importInfo);
                }
                continue;
            }

            String usageDataStoreName = usage.getDataStore().getName();
            if (importInfo.getChangedDataStoreNames().containsKey(usageDataStoreName)) {
                ExternalDataStore changedDataStore = dataStoreService
                    .getByName(importInfo.getChangedDataStoreNames().get(usageDataStoreName));

                String updatedConfig = dataStoreUsageService.changeDataStoreName(
                    config.getContent(), usage.getDataStore().getName(), changedDataStore.getName());
                config.setContent(updatedConfig);
            }
        }
    }
    
    private void updateDataStoreIdsInQuestion(DataStoreUsage usage, XmlImportInfo importInfo) {
        // Without a data store there is no name to look up, so this returns; together with the
        // caller's check, it only goes on for usages that have a store but no config.
        if (usage.getDataStore() == null) {
            return;
        }
        List<Answer> answers = usage.getQuestion().getAnswers();
        // When the usage's store name is in the map, every answer with a data store id gets the
        // renamed store's id, whatever id it held before; answers without an id are skipped.
        for (Answer answer : answers) {
            Long answerDataStoreId = answer.getDataStoreId();
            String usageDataStoreName = usage.getDataStore().getName();
            if (answerDataStoreId == null || !importInfo.getChangedDataStoreNames().containsKey(usageDataStoreName)) {
                continue;
            }

            ExternalDataStore changedDataStore = dataStoreService
                .getByName(importInfo.getChangedDataStoreNames().get(usageDataStoreName));

            answer.setDataStoreId(changedDataStore.getId());
        }
    }
    
    /**
     * Only composite campaigns are touched. With an empty campaign step map, the run's map is
     * re-keyed to the imported child UUIDs and the campaign gets the run's step description.
     * Otherwise the campaign's map gets its preview scheme ids fixed and becomes the run
     * description's map as well.
     */
    private void synchroniseCampaignStepDescriptionWithRunStepDescription(Run run) {
        if (run.getCampaign().isComposite()) {
            if (run.getCampaign().getStepDescriptionMap().isEmpty()) {
                fixCampaignUuidInStepDescription(run);
                run.getCampaign().setStepDescription(run.getDescription().getStepDescription());

            } else {
                fixWorkSpacePreviewSchemeInManualSteps(run);
                run.getDescription().setStepDescriptionMap(run.getCampaign().getStepDescriptionMap());
            }
        }
    }

    // Re-keys step descriptions from the original campaign UUIDs to the imported ones
    private void fixCampaignUuidInStepDescription(Run run) {
        // Example: a run map {old-A: sd} and a child campaign with original UUID old-A and UUID
        // new-A end as {new-A: sd}, with sd's campaign UUID set to new-A; entries whose key
        // matches no child keep their key.
        boolean modified = false;
        Map<String, StepDescription> sdm = run.getDescription().getStepDescriptionMap();
        for (CampaignMap cm : run.getCampaign().getCampaignMaps()) {
            Campaign c = cm.getCampaign();
            if (c.getOriginalUuid() != null && sdm.containsKey(c.getOriginalUuid())) {
                StepDescription sd = sdm.remove(c.getOriginalUuid());

                sd.setCampaignUUID(c.getUuid());

                // Human steps also take the id of the child question's imported preview scheme.
                if (c.isHuman() && c.getQuestion() != null && c.getQuestion().getWorkSpacePreviewScheme() != null) {
                    sd.setWorkSpacePreviewSchemeId(c.getQuestion().getWorkSpacePreviewScheme().getId());
                }
                sdm.put(c.getUuid(), sd);
                modified = true;
            }
        }
        if (modified) {
            run.getDescription().setStepDescriptionMap(sdm);
        }

        // switch the steps to the default workforce where required
        sdm = run.getDescription().getStepDescriptionMap();
        workforceService.switchToDefaultWorkforceIfRequired(sdm.values());
        run.getDescription().setStepDescriptionMap(sdm);

    }

    private void fixWorkSpacePreviewSchemeInManualSteps(Run run) {
        // Only entries keyed by a child campaign's current UUID are updated, and only for human
        // children whose question has a preview scheme; the map is changed in place and then set
        // back on the campaign.
        Map<String, StepDescription> campaignStepDescription = run.getCampaign().getStepDescriptionMap();
        for (CampaignMap cm : run.getCampaign().getCampaignMaps()) {
            Campaign c = cm.getCampaign();
            if (c.isHuman() && c.getQuestion() != null && c.getQuestion().getWorkSpacePreviewScheme() != null
                    && campaignStepDescription.containsKey(c.getUuid())) {
                StepDescription sd = campaignStepDescription.get(c.getUuid());
                sd.setWorkSpacePreviewSchemeId(c.getQuestion().getWorkSpacePreviewScheme().getId());
            }
        }
        run.getCampaign().setStepDescriptionMap(campaignStepDescription);
    }
}
