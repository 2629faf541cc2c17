/*
 * Imports a campaign read from XML, reusing an existing final result campaign when the title
 * matches and otherwise building and saving a new one. createNewCampaign resets
 * environment-specific fields and then imports the type-specific parts: the question or machine
 * config plus rules for a single campaign, or for a composite campaign its maps, inner campaigns,
 * rules and work setting, and finally any moderation campaign. For composite campaigns every uuid
 * in the composite structure XML is first regenerated, and after each nested import the structure
 * is rewritten so that its uuids point at the imported objects. Step descriptions are re-keyed to
 * the imported step uuids and take crowd prices and workforce from the existing campaign of the
 * same chain. Nested objects go through importObjectWithCheck, and the returned object replaces
 * the reference on the parent.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.mturk.string.utils.StringUtils;
import com.zallero.requester.export.xml.model.WithUuid;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.requester.util.BusinessProcessJsonUtils;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.utils.UUIDUtils;
import com.google.common.collect.Sets;
import com.dorsadex.run.IDefinitionPostSaveProcessingService;
import com.dorsadex.service.model.DefaultTaskName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportCampaignService extends BaseImportService implements IElementImportService<Campaign> {
    private static final Logger logger = LoggerFactory.getLogger(ImportCampaignService.class);

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IDefinitionPostSaveProcessingService definitionSaveService;

    @Autowired
    private IWorkforceService workforceService;

    @Override
    public XmlImportStatus importObject(Campaign campaign, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        Optional<Campaign> foundedFinalResultCampaign = Optional.empty();

        // an existing final result campaign (the one with the lowest id) is reused instead of importing a new one
        if (DefaultTaskName.DEFAULT_END_TASK_NAME.getName().equals(campaign.getTitle())) {
            List<Campaign> campaigns = campaignService.findByName(DefaultTaskName.DEFAULT_END_TASK_NAME.getName());
            foundedFinalResultCampaign = campaigns.stream().min(Comparator.comparing(Campaign::getId));
        }

        // When a matching campaign exists, nothing is created or saved; the status reports the
        // existing campaign as imported, and the incoming campaign object is left unchanged.
        return foundedFinalResultCampaign
                .map(existingCampaign -> forceImportInfo.getStatus().imported(existingCampaign))
                .orElseGet(() -> createNewCampaign(campaign, forceImportInfo, parentForceImported));
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // nothing to do
    }

    @Override
    public Class<Campaign> getImportClass() {
        return Campaign.class;
    }

    /**
     * Drops campaign maps whose uuid does not occur in the composite structure and gives every
     * uuid in the structure a fresh value, updating the map and rule objects to match. Example:
     * the structure holds map uuids A and B and the set holds maps A and C; C is removed, A and B
     * are replaced in the XML, map A gets its new uuid, and B has no map object, so only its text
     * changes.
     */
    void generateNewUUIDs(Campaign parent) {
        String structureXml = parent.getCompositeStructureXml();
        Set<CampaignMap> campaignMaps = parent.getCampaignMaps();

        // every campaign map has uuid parsed from xml structure
        Map<String, CampaignMap> uuidCampaignMapPairs = getUUIDCampaignMapPairs(campaignMaps, structureXml);

        // This set is changed below: each rule uuid handled through a rule object is removed from
        // it, so the last loop renews only rule uuids that have no rule object.
        Set<String> oldRuleUUIDs = CampaignUtils.getRuleUUIDsFromStructure(structureXml);

        Iterator<CampaignMap> iterator = campaignMaps.iterator();
        while (iterator.hasNext()) {
            CampaignMap next = iterator.next();
            if (!uuidCampaignMapPairs.containsKey(next.getUuid())) {
                iterator.remove();

                // The rule of a dropped map is kept on the parent only when the structure still
                // refers to its uuid, so the later loop over the parent's rules renews it.
                if (oldRuleUUIDs.contains(next.getBusinessRule().getUuid())) {
                    parent.getBusinessRules().add(next.getBusinessRule());
                }
            }
        }

        // replace old uuids in compositeStructuredXml and in rule,map uuid by new ones
        for (Map.Entry<String, CampaignMap> oldUUID : uuidCampaignMapPairs.entrySet()) {
            String newUUID = UUIDUtils.generateUUID();

            structureXml = structureXml.replaceAll(oldUUID.getKey(), newUUID);

            CampaignMap campaignMap = oldUUID.getValue();
            // Null when no map in the set carries this structure uuid; only the XML text is
            // renewed then.
            if (campaignMap != null) {
                campaignMap.setUuid(newUUID);

                // replace uuid in rules from map and structure
                structureXml = replaceRuleUuidInStructureXML(structureXml, oldRuleUUIDs, campaignMap.getBusinessRule());
            }
        }

        // replace uuids in parent.businessRules (for those rules without mapping)
        for (BusinessRule rule : parent.getBusinessRules()) {
            // Covers the campaign's own rules and those moved over from dropped maps; each call
            // removes its old uuid from oldRuleUUIDs.
            structureXml = replaceRuleUuidInStructureXML(structureXml, oldRuleUUIDs, rule);
        }

        // rule uuids left in the structure without a rule object get new uuids too
        for (String oldRuleUUID : oldRuleUUIDs) {
            String newRuleUUID = UUIDUtils.generateUUID();
            structureXml = structureXml.replaceAll(oldRuleUUID, newRuleUUID);
        }

        parent.setCompositeStructureXml(structureXml);
    }

    /**
     * Gives the rule a new uuid, drops its old uuid from the shared set so it is not renewed a
     * second time, and returns the XML with the old uuid replaced.
     */
    private String replaceRuleUuidInStructureXML(String structureXml, Set<String> oldRuleUUIDs, BusinessRule rule) {
        String oldRuleUUID = rule.getUuid();
        String newRuleUUID = UUIDUtils.generateUUID();

        rule.setUuid(newRuleUUID);
        oldRuleUUIDs.remove(oldRuleUUID);

        return structureXml.replaceAll(oldRuleUUID, newRuleUUID);
    }

    /**
     * Maps each campaign map uuid found in the structure to the map in the set that has that uuid,
     * or to null when none matches; if several maps share a uuid, the last one met in iteration
     * wins.
     */
    private Map<String, CampaignMap> getUUIDCampaignMapPairs(Set<CampaignMap> campaignMaps, String structureXml) {
        Set<String> campaignMapUUIDs = CampaignUtils.getCampaignMapUUIDsFromStructure(structureXml);
        Map<String, CampaignMap> uuidCampaignMapPairs = new HashMap<>();

        for (String uuid : campaignMapUUIDs) {
            CampaignMap campaignMap = null;
            for (CampaignMap cm : campaignMaps) {
                if (uuid.equals(cm.getUuid())) {
                    campaignMap = cm;
                }
            }

            uuidCampaignMapPairs.put(uuid, campaignMap);
        }

        return uuidCampaignMapPairs;
    }

    /**
     * Field initialisation and all nested imports, including the run service flush, happen before
     * isPersistObjects is checked; with persistence off the result is a FAILED status carrying the
     * unsaved campaign.
     */
    private XmlImportStatus createNewCampaign(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        initEnvSpecificCampaignFields(campaign);
        initTypeSpecificFields(campaign, forceImportInfo, parentForceImported);
        if (forceImportInfo.isPersistObjects()) {
            // Read before save: a campaign that already carries an id is logged as a force import.
            boolean forceImport = campaign.getId() != null;
            // The structure is rewritten with cloned uuids before saving, so the stored XML refers
            // to the clones.
            updateCampaignStructure(forceImportInfo, campaign);
            Campaign savedCampaign = campaignService.save(campaign);
            if (campaign.getExecutingType() == ExecutingTypeEnum.COMPOSITE) {
                // Only composite campaigns get post-save processing, and it receives the instance
                // returned by save.
                definitionSaveService.performPostSaveProcessing(savedCampaign);
            }
            if (forceImportInfo.isPackageImport()) {
                // Package imports align the chain version of the saved campaign with the version
                // from the package, using the overwrite change set.
                chainService.updateChainVersionToPackageVersion(savedCampaign, campaign, forceImportInfo.getOverwriteChangeSet());
            }
            logger.info(String.format("%sImported {}", forceImport ? "Force " : ""), savedCampaign);
            return forceImportInfo.getStatus().imported(savedCampaign);
        }
        return new XmlImportStatus(XmlImportStatus.Status.FAILED, campaign, "persistObjects=false");
    }

    /**
     * Sets the creation date to now and assigns a fresh uuid when a stored campaign with a
     * different id already uses this uuid; with a null id on the incoming campaign, any stored
     * match leads to a new uuid.
     */
    private void initEnvSpecificCampaignFields(Campaign campaign) {
        campaign.setCreatioDate(new Date());

        Campaign sameUuidCampaign = campaignService.getByUUID(campaign.getUuid());
        if (sameUuidCampaign != null && !sameUuidCampaign.getId().equals(campaign.getId())) {
            campaign.setUuid(UUIDUtils.generateUUID());
        }
    }

    /**
     * Imports the parts that depend on the campaign type (question or machine config with the
     * rules, or composite maps), then the moderation campaign, and flushes pending changes through
     * the run service.
     */
    private void initTypeSpecificFields(Campaign campaign, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // link the configuration back to its campaign
        campaign.getCampaignConfiguration().setCampaign(campaign);

        // The custom attributes schema is imported first, and the imported instance replaces the
        // original.
        FieldSchema importedAttributeSchema =
                importWorkSpacePreviewScheme(campaign.getCustomAttributesSchema(), forceImportInfo, parentForceImported);
        campaign.setCustomAttributesSchema(importedAttributeSchema);

        // Single campaigns import their rule list here; composite campaigns import their rules
        // inside importCompositeCampaign, through their maps and their rule list.
        if (campaign.isSingle()) {
            if (campaign.isHuman()) {
                importSingleHumanCampaign(campaign, forceImportInfo, parentForceImported);
            } else {
                importSingleMachineCampaign(campaign, forceImportInfo, parentForceImported);
            }
            importSingleCampaignRules(campaign, forceImportInfo, parentForceImported);
        } else {
            importCompositeCampaign(campaign, forceImportInfo, parentForceImported);
        }

        importModerationCampaign(campaign, forceImportInfo, parentForceImported);
        // The flush comes after every nested import and before createNewCampaign saves the
        // campaign itself.
        runService.flush();
    }

    /**
     * Only in CREATE_NEW_ENTITIES mode for a composite campaign, each original uuid in the
     * structure is replaced by the uuid of its clone, for example entries that
     * ImportCompositeWorkSettingService registers under a work setting's public id; replace here
     * treats the uuid as literal text, not a pattern.
     */
    private void updateCampaignStructure(XmlImportInfo forceImportInfo, Campaign campaign) {
        if (forceImportInfo.getImportMode() == PackageImportMode.CREATE_NEW_ENTITIES && campaign.isComposite()) {
            String structure = campaign.getCampaignStructure().getCompositeStructureXml();
            for (Map.Entry<String, WithUuid> entry : forceImportInfo.getClonedObjectsWithUuids().entrySet()) {
                String originalUuid = entry.getKey();
                String clonedUuid = entry.getValue().getUuid();
                structure = structure.replace(originalUuid, clonedUuid);
            }
            campaign.getCampaignStructure().setCompositeStructureXml(structure);
        }
    }

    private void importSingleHumanCampaign(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        logger.trace("Importing single human {} specific parts", campaign);
        Question question = campaign.getQuestion();
        XmlImportStatus questionImportStatus = importObjectWithCheck(question, forceImportInfo, parentForceImported);
        // The imported question replaces the one from the XML on the campaign.
        Question importedQuestion = (Question) questionImportStatus.getObject();
        campaign.setQuestion(importedQuestion);
    }

    private void importSingleMachineCampaign(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        XmlExportImportObject config = campaign.getMachineConfig();
        // A machine campaign without a config is left as it is.
        if (config != null) {
            XmlImportStatus importStatus = importObjectWithCheck(config, forceImportInfo, parentForceImported);
            MachineConfig importedConfig = (MachineConfig) importStatus.getObject();
            campaign.setMachineConfig(importedConfig);
            logger.debug("Imported config: {}", importedConfig);
        }
    }

    private void importSingleCampaignRules(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        // Imported rules are collected into a new list in the same order, which replaces the
        // campaign's list.
        List<BusinessRule> importedRules = new ArrayList<>();
        for (BusinessRule businessRule : campaign.getBusinessRules()) {
            XmlImportStatus importStatus = importObjectWithCheck(businessRule, forceImportInfo, parentForceImported);
            importedRules.add((BusinessRule) importStatus.getObject());
        }
        campaign.setBusinessRules(importedRules);
    }

    private void importCompositeCampaign(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        // Composite campaigns keep neither a question nor a machine config.
        campaign.setQuestion(null);
        campaign.setMachineConfig(null);

        // fix maps order
        SortedSet<CampaignMap> nonDeletedCampaignMaps = Sets.newTreeSet(campaign.getNonDeletedCampaignMaps());
        campaign.setCampaignMaps(nonDeletedCampaignMaps);

        // Regeneration runs before the nested imports, which then pair these new uuids with the
        // uuids of the imported objects.
        generateNewUUIDs(campaign);

        importCompositeCampaignNonOverwriteMode(campaign, forceImportInfo, parentForceImported);

        // Runs after the map import, so getBusinessRules also contains rules moved off dropped
        // maps by generateNewUUIDs.
        importTransientCampaignsAndRules(campaign, forceImportInfo, parentForceImported);

        CompositeWorkSetting compositeWorkSetting = campaign.getCompositeWorkSetting();
        // Without a work setting this step is skipped.
        if (compositeWorkSetting != null) {
            XmlImportStatus useCaseStatus =
                    importObjectWithCheck(compositeWorkSetting, forceImportInfo, parentForceImported);
            CompositeWorkSetting useCase = (CompositeWorkSetting) useCaseStatus.getObject();
            campaign.setCompositeWorkSetting(useCase);
        }
    }

    /**
     * Imports the campaign's direct sub-campaigns and rules, collecting old and new uuids as pairs
     * at matching list positions and rewriting the structure in one call at the end.
     */
    private void importTransientCampaignsAndRules(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        String structure = campaign.getCompositeStructureXml();
        List<String> oldValues = new ArrayList<>();
        List<String> newValues = new ArrayList<>();

        for (Campaign task : campaign.getCampaigns()) {
            XmlImportStatus importStatus = importObjectWithCheck(task, forceImportInfo, parentForceImported);
            Campaign importedCampaign = (Campaign) importStatus.getObject();
            oldValues.add(task.getUuid());
            newValues.add(importedCampaign.getUuid());
        }

        for (BusinessRule businessRule : campaign.getBusinessRules()) {
            XmlImportStatus importStatus = importObjectWithCheck(businessRule, forceImportInfo, parentForceImported);
            BusinessRule importedRule = (BusinessRule) importStatus.getObject();
            oldValues.add(businessRule.getUuid());
            newValues.add(importedRule.getUuid());
        }

        String updatedStructure = StringUtils.fastReplaceEach(structure, oldValues, newValues);
        campaign.setCompositeStructureXml(updatedStructure);
    }

    private void importModerationCampaign(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        Campaign moderationCampaign = campaign.getModerationCampaign();
        if (moderationCampaign != null) {
            XmlImportStatus moderationCampaignImportStatus =
                    importObjectWithCheck(moderationCampaign, forceImportInfo, parentForceImported);
            Campaign importedModerationCampaign = (Campaign) moderationCampaignImportStatus.getObject();
            campaign.setModerationCampaign(importedModerationCampaign);
        }
    }

    /**
     * For each map, imports its campaign, links the map to the imported campaign and to this
     * parent, re-keys its step description, takes crowd prices and workforce from the existing
     * step of the same chain, then imports the map's rule; the structure is rewritten once with
     * all collected uuid pairs.
     */
    private void importCompositeCampaignNonOverwriteMode(Campaign campaign, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        // Existing campaigns of the same chain supply the settings to carry over; an empty list
        // leaves both lookup maps empty, so nothing is copied.
        List<Campaign> existingCampaigns = campaignService.getByChainUuid(campaign.getVersion().getChainUuid());
        Map<String, StepDescription> existingStepDescriptionMap = new HashMap<>();
        Map<String, StepDescription> importedStepDescriptionMap = campaign.getStepDescriptionMap();
        Map<String, Campaign> chainUuidToCampaignMapping = new HashMap<>();
        checkExistingStepDescription(existingCampaigns, existingStepDescriptionMap, chainUuidToCampaignMapping);

        String structure = campaign.getCompositeStructureXml();
        List<String> oldValues = new ArrayList<>();
        List<String> newValues = new ArrayList<>();

        for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
            Campaign xmlCampaign = campaignMap.getCampaign();
            XmlImportStatus campaignImportStatus = importObjectWithCheck(xmlCampaign, forceImportInfo, parentForceImported);
            Campaign importedCampaign = (Campaign) campaignImportStatus.getObject();
            // The original uuid is kept on the imported campaign.
            importedCampaign.setOriginalUuid(xmlCampaign.getUuid());
            oldValues.add(xmlCampaign.getUuid());
            newValues.add(importedCampaign.getUuid());

            campaignMap.setCampaign(importedCampaign);
            campaignMap.setParent(campaign);

            // Re-keying must come before copying, so an entry built from the existing step
            // replaces the moved entry under the imported uuid.
            replaceOldUuidsInStepDescription(importedStepDescriptionMap, xmlCampaign, importedCampaign);
            copySettingsFromExistingCampaign(existingStepDescriptionMap, importedStepDescriptionMap,
                    chainUuidToCampaignMapping, importedCampaign);

            BusinessRule rule = campaignMap.getBusinessRule();
            XmlImportStatus ruleImportStatus = importObjectWithCheck(rule, forceImportInfo, parentForceImported);
            BusinessRule importedRule = (BusinessRule) ruleImportStatus.getObject();
            campaignMap.setBusinessRule(importedRule);
            oldValues.add(rule.getUuid());
            newValues.add(importedRule.getUuid());
        }

        String updatedStructure = StringUtils.fastReplaceEach(structure, oldValues, newValues);
        campaign.setCompositeStructureXml(updatedStructure);
        // Runs on the step descriptions after settings were copied and before the map is stored
        // back on the campaign.
        workforceService.switchToDefaultWorkforceIfRequired(importedStepDescriptionMap.values());
        campaign.setStepDescriptionMap(importedStepDescriptionMap);
    }

    private void replaceOldUuidsInStepDescription(Map<String, StepDescription> importedStepDescriptionMap,
            Campaign xmlCampaign, Campaign importedCampaign) {
        // Example: the entry under old uuid U1 is removed, its campaign uuid is set to the new U2,
        // and it is put back under U2; with no entry under U1 nothing is added.
        StepDescription sdWithOldUuids = importedStepDescriptionMap.remove(xmlCampaign.getUuid());
        if (sdWithOldUuids != null) {
            sdWithOldUuids.setCampaignUUID(importedCampaign.getUuid());
            importedStepDescriptionMap.put(importedCampaign.getUuid(), sdWithOldUuids);
        }
    }

    private void checkExistingStepDescription(List<Campaign> existingCampaigns,
            Map<String, StepDescription> existingStepDescriptionMap, Map<String, Campaign> chainUuidToCampaignMapping) {
        // Only the first campaign in the list is consulted.
        if (!existingCampaigns.isEmpty()) {
            Campaign existingCampaign = existingCampaigns.get(0);
            String existingStepDescription = existingCampaign.getStepDescription();
            existingStepDescriptionMap.putAll(BusinessProcessJsonUtils.getStepDescriptionMap(existingStepDescription));
            chainUuidToCampaignMapping.putAll(getIndexedByChainUuidCampaigns(existingCampaign));
        }
    }

    /**
     * Matches the imported step to an existing step by chain uuid. If that step has a step
     * description, a new description with its crowd prices and workforce is stored under the
     * imported step's uuid, replacing any entry moved there.
     */
    void copySettingsFromExistingCampaign(Map<String, StepDescription> existingStepDescriptionMap,
            Map<String, StepDescription> importedStepDescriptionMap,
            Map<String, Campaign> chainUuidToCampaignMapping, Campaign importedCampaign) {
        // Example: an imported step with chain uuid X finds existing step E indexed under X; if E
        // has a step description, its crowd prices and workforce uuid go into a new description
        // keyed by the imported uuid.
        Campaign existingCampaign = chainUuidToCampaignMapping.get(importedCampaign.getVersion().getChainUuid());
        if (existingCampaign != null && existingStepDescriptionMap.containsKey(existingCampaign.getUuid())) {
            StepDescription existingStepDescription = existingStepDescriptionMap.get(existingCampaign.getUuid());
            // Fields other than crowd prices and workforce uuid are not taken from the existing
            // description.
            StepDescription importedStepDescription = new StepDescription(importedCampaign.getUuid());
            importedStepDescription.setCrowdPrices(existingStepDescription.getCrowdPrices());
            importedStepDescription.setWorkforceUUID(existingStepDescription.getWorkforceUUID());

            importedStepDescriptionMap.put(importedCampaign.getUuid(), importedStepDescription);
        }
    }

    /**
     * Indexes the inner campaigns of every map by chain uuid, using getCampaignMaps rather than
     * only the non-deleted maps; when two share a chain uuid, the later one in iteration replaces
     * the earlier.
     */
    private Map<String, Campaign> getIndexedByChainUuidCampaigns(Campaign campaign) {
        Map<String, Campaign> existingCampaignsMapping = new HashMap<>();
        for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
            Campaign innerCampaign = campaignMap.getCampaign();
            existingCampaignsMapping.put(innerCampaign.getVersion().getChainUuid(), innerCampaign);
        }

        return existingCampaignsMapping;
    }
}
