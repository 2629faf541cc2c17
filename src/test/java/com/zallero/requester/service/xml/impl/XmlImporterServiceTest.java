/*
 * Integration tests for the XML exporter and importer, run against the full application context
 * and its database. Each test saves fresh entities, exports them, and feeds the XML back into the
 * importer, often after editing version UUIDs, or passes entities straight to a per-element import
 * service. A random UUID tag keeps titles, names and inclusion codes unique, so a lookup by name
 * finds only this test's rows. The machineCampaign helper persists a machine config, a campaign
 * configuration and a campaign, and leaves the config in a field that the first test reads
 * afterwards.
 */
package com.zallero.requester.service.xml.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallero.dorsadex.repository.campaign.ICampaignConfigurationRepository;
import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.export.xml.util.XmlImportStatusWrapper;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.enums.AwsComparatorTypeEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.QualificationGroupTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.usecase.QuestionParamType;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.qualification.IQualificationPresetService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.requester.service.xml.IXmlExporterService;
import com.zallero.requester.service.xml.IXmlImporterService;
import com.zallero.requester.service.xml.element.ImportExternalDataStoreService;
import com.zallero.requester.service.xml.element.ImportWorkSettingService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class XmlImporterServiceTest {

    @Autowired
    private IXmlExporterService exporterService;

    @Autowired
    private IXmlImporterService importerService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRuleService ruleService;

    @Autowired
    private IMachineConfigRepository machineConfigRepository;

    @Autowired
    private ICampaignConfigurationRepository campaignConfigurationRepository;

    @Autowired
    private ImportExternalDataStoreService dataStoreImportService;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private ImportWorkSettingService workSettingImportService;

    @Autowired
    private IWorkSettingService workSettingService;

    @Autowired
    private IWorkCategoryService workCategoryService;

    @Autowired
    private FruitTasks fruitTasks;

    @Autowired
    private IQualificationService qualificationService;

    @Autowired
    private IQualificationPresetService presetService;

    /**
     * Exports one campaign, reimports it unchanged, then reimports it with new version UUIDs while
     * its config's inclusion code is already in use.
     */
    @Test
    public void exportedCampaignIsReusedOnReimportAndItsNewVersionIsRefusedWhileTheConfigInclusionCodeIsTaken() {
        // The tag makes both the title and the inclusion code unique, so each findByName count
        // below covers only this campaign.
        String tag = UUID.randomUUID().toString();
        String inclusionCode = "code-" + tag;
        Campaign campaign = machineCampaign("machine-" + tag, inclusionCode);

        // The export is looked up by id, and the XML must carry both the title and the inclusion
        // code, since both are asserted on.
        String xml = exporterService.exportCampaigns(Collections.singletonList(campaign.getId()));
        assertNotNull(xml);
        assertTrue(xml.contains(campaign.getTitle()));
        assertTrue(xml.contains(inclusionCode));

        // the same versions exist already: they are used as they are, nothing is imported
        XmlImportStatusWrapper same = importerService.importEntity(stream(xml), Campaign.class, false);
        // Importing versions that already exist produces an empty status wrapper, and the campaign
        // is still found exactly once by name.
        assertTrue(same.isAllCollectionsEmpty());
        assertEquals(1, campaignService.findByName(campaign.getTitle()).size());

        // new versions of the campaign and its config: the config's inclusion code is taken, so the import fails
        String newVersions = xml.replace(campaign.getVersion().getVersionUuid(), UUID.randomUUID().toString())
                .replace(machineConfig.getVersion().getVersionUuid(), UUID.randomUUID().toString());
        // The replacement above reads the machineConfig field, which machineCampaign set earlier
        // in this same test, so the helper must run before it. Both the campaign's and the
        // config's version UUIDs are swapped, so the importer sees two new versions.
        XmlImportStatusWrapper conflict = importerService.importEntity(stream(newVersions), Campaign.class, false);
        // Nothing is imported, and the only message names the conflicting code; the campaign count
        // stays at one, so no partial copy is left behind.
        assertEquals(0, conflict.getImportedObjectsCount());
        assertEquals(Collections.singletonList(
                "Failed to import machine config because of inclusion code conflict '" + inclusionCode + "'"),
                conflict.fetchAllMessages());
        assertEquals(1, campaignService.findByName(campaign.getTitle()).size());

        // nothing to export for an unknown campaign
        assertNull(exporterService.exportCampaigns(Collections.singletonList(-1L)));
    }

    /**
     * Checks that a class mismatch and truncated XML are reported through the status wrapper
     * rather than thrown.
     */
    @Test
    public void importOfObjectsOfAnotherClassOrOfBrokenXmlFailsWithoutException() {
        String tag = UUID.randomUUID().toString();
        Campaign campaign = machineCampaign("machine-" + tag, "code-" + tag);
        String xml = exporterService.exportCampaigns(Collections.singletonList(campaign.getId()));

        // The XML holds a Campaign but Run is requested, so the one object is counted and rejected
        // with exactly one message.
        XmlImportStatusWrapper wrongClass = importerService.importEntity(stream(xml), Run.class, false);
        assertEquals(1, wrongClass.getTotalObjectsCount());
        assertEquals(Collections.singletonList("'Campaign' wasn't imported because it is not an instance of 'Run'."),
                wrongClass.fetchAllMessages());

        // The XML is cut off after two opening tags; the result is an empty wrapper, and the
        // existing campaign is untouched.
        XmlImportStatusWrapper broken = importerService.importEntity(stream("<xmlObjectListWrapper><objects>"),
                Campaign.class, false);
        assertTrue(broken.isAllCollectionsEmpty());
        assertEquals(1, campaignService.findByName(campaign.getTitle()).size());
    }

    /**
     * Adds a saved rule to a campaign, then imports a new campaign version with true as the third
     * argument, which the test name calls a forced import.
     */
    @Test
    public void forcedImportOfANewCampaignVersionKeepsTheIdAndUuidOfItsRule() {
        String tag = UUID.randomUUID().toString();
        Campaign campaign = machineCampaign("machine-" + tag, "code-" + tag);
        BusinessRule rule = new BusinessRule();
        // The rule is saved before it is attached, so it has an id to compare with after the
        // import.
        rule.convertToApproveAllRule();
        rule.setUuid(UUID.randomUUID().toString());
        rule = ruleService.save(rule);
        campaign.getBusinessRules().add(rule);
        campaign = campaignService.save(campaign);
        String xml = exporterService.exportCampaigns(Collections.singletonList(campaign.getId()));

        // Only the campaign's version UUID is replaced; the machine config keeps its UUID.
        String newVersion = xml.replace(campaign.getVersion().getVersionUuid(), UUID.randomUUID().toString());
        XmlImportStatusWrapper forced = importerService.importEntity(stream(newVersion), Campaign.class, true);
        // A forced import of the new version must produce no messages at all.
        assertEquals(Collections.emptyList(), forced.fetchAllMessages());

        List<Campaign> campaigns = campaignService.findByName(campaign.getTitle());
        assertEquals(1, campaigns.size());
        // businessRules is loaded eagerly because the collection is read here, outside the service
        // call.
        List<BusinessRule> rules = campaignService.getByIdEager(campaigns.get(0).getId(), "businessRules").getBusinessRules();
        assertEquals(1, rules.size());
        // The single rule after the import is the same row as before, with an unchanged id and
        // UUID.
        assertEquals(rule.getId(), rules.get(0).getId());
        assertEquals(rule.getUuid(), ruleService.getById(rule.getId()).getUuid());
    }

    /**
     * A data store with only a name and an empty FieldSchema is imported; the import must fail and
     * leave no store under that name.
     */
    @Test
    public void aDataStoreImportThatPersistsNothingCreatesNoDataStore() {
        String name = "unsaved_" + UUID.randomUUID().toString().substring(0, 8);
        ExternalDataStore dataStore = new ExternalDataStore();
        dataStore.setName(name);
        dataStore.setFieldSchema(new FieldSchema());

        XmlImportStatus status = dataStoreImportService.importObject(dataStore,
                new XmlImportInfo(ExternalDataStore.class, false), false);
        assertEquals(XmlImportStatus.Status.FAILED, status.getStatus());
        assertNull(dataStoreService.getByName(name));
    }

    @Test
    public void reimportedWorkSettingKeepsEachOfItsAdjudicationRules() {
        WorkCategory category = new WorkCategory();
        category.setName("Reimported " + UUID.randomUUID());
        category.setExecutingType(ExecutingTypeEnum.HUMAN);
        // The category is saved first, so the use case refers to a persisted category.
        WorkSetting useCase = fruitTasks.useCase("<html/>", workCategoryService.save(category));
        // Each call adds an item to the unsaved use case; the single save below persists both
        // items with it.
        List<String> ruleIds = Arrays.asList(adjudicationRuleId(useCase), adjudicationRuleId(useCase));
        useCase = workSettingService.save(useCase);

        // The associations are loaded eagerly before initWorkSettingRulesForExport prepares the
        // rules, matching what an export would hand to the importer.
        WorkSetting exported = workSettingService.initWorkSettingRulesForExport(workSettingService.getByIdEager(
                useCase.getId(), "items", "businessRules", "answers", "template", "category"));
        XmlImportStatus status = workSettingImportService.importObject(exported,
                new XmlImportInfo(WorkSetting.class, true), true);
        assertEquals(XmlImportStatus.Status.IMPORTED, status.getStatus());

        // The item values are sorted on both sides because the order in which items come back is
        // not fixed.
        List<String> values = workSettingService.getByIdEager(useCase.getId(), "items").getItems().stream()
                .map(WorkSettingItem::getValue).sorted().collect(Collectors.toList());
        assertEquals(ruleIds.stream().sorted().collect(Collectors.toList()), values);
    }

    /** Links a new adjudication rule to the use case as a user does, by an item holding its id. */
    private String adjudicationRuleId(WorkSetting useCase) {
        BusinessRule rule = new BusinessRule();
        rule.setName("Adjudication " + UUID.randomUUID());
        rule.setUuid(UUID.randomUUID().toString());
        rule.setRuleType(RuleTypeEnum.DROOLS);
        rule.setContent("// adjudication");
        WorkSettingItem item = new WorkSettingItem();
        item.setType(QuestionParamType.ADJUDICATION_RULE);
        // The rule must be saved first so that its generated id can be stored as the item's value,
        // as a string.
        item.setValue(ruleService.save(rule).getId().toString());
        item.setWorkSetting(useCase);
        useCase.getItems().add(item);
        return item.getValue();
    }

    @Test
    public void presetImportedAsANewEntityGetsRequirementsOfItsOwn() throws Exception {
        CustomQualification qualification = new CustomQualification();
        qualification.setUuid(UUID.randomUUID().toString());
        qualification.setName("preset-" + qualification.getUuid());
        qualification.setActive(true);
        qualification.setGroupType(QualificationGroupTypeEnum.SINGLE);
        qualification.setType(QualificationTypeEnum.CUSTOM);
        QualificationRequirement requirement = new QualificationRequirement();
        // The qualification is saved before the requirement refers to it, and the preset save then
        // persists the requirement.
        requirement.setQualification(qualificationService.save(qualification));
        requirement.setComparatorType(AwsComparatorTypeEnum.EqualTo);
        requirement.setValue(80);
        QualificationPreset preset = new QualificationPreset();
        preset.getQualificationRequirements().add(requirement);
        preset = presetService.save(preset);
        String xml = exporterService.export(Collections.singletonList(preset));

        XmlImportInfo info = new XmlImportInfo(QualificationPreset.class, true);
        info.setImportMode(PackageImportMode.CREATE_NEW_ENTITIES);
        // The XML is parsed into objects first, then imported with info, which records the
        // imported objects read below.
        importerService.importObjects(importerService.importObjectsFromXml(stream(xml), new ArrayList<>()), info, false);

        Long copyId = info.getImportedObjects().get(0).getId();
        // A different id shows that the preset was created anew rather than matched to the
        // original.
        assertTrue(!copyId.equals(preset.getId()));
        QualificationRequirement copied = presetService.getByIdEager(copyId, "qualificationRequirements")
                .getQualificationRequirements().get(0);
        // The copy's requirement is a new row, but its value of 80 is carried over.
        assertTrue(!copied.getId().equals(preset.getQualificationRequirements().get(0).getId()));
        assertEquals(Integer.valueOf(80), copied.getValue());
        // Reloading the original preset shows that it still points to its own requirement row.
        assertEquals(preset.getQualificationRequirements().get(0).getId(), presetService.getByIdEager(preset.getId(),
                "qualificationRequirements").getQualificationRequirements().get(0).getId());
    }

    /**
     * Written by machineCampaign and read only by the first test. JUnit 4 builds a new instance
     * for each test method, so it holds only the current test's config.
     */
    private MachineConfig machineConfig;

    /**
     * Saves a machine campaign whose config and configuration are created first, since the
     * campaign refers to both.
     */
    private Campaign machineCampaign(String title, String inclusionCode) {
        MachineConfig config = new MachineConfig();
        config.setName(title);
        config.setUuid(UUID.randomUUID().toString());
        config.setInclusionCode(inclusionCode);
        config.setVersion(new ChainVersion());
        // The created config is kept in the field so a test can read its version UUID after the
        // call.
        machineConfig = machineConfigRepository.create(config);

        CampaignConfiguration configuration = campaignConfigurationRepository.create(new CampaignConfiguration());

        Campaign campaign = new Campaign();
        campaign.setTitle(title);
        campaign.setExecutingType(ExecutingTypeEnum.MACHINE);
        campaign.setMachineConfig(config);
        campaign.setCampaignConfiguration(configuration);
        campaign.setVersion(new ChainVersion());
        // The saved campaign is returned, so callers get its id and version.
        return campaignService.save(campaign);
    }

    /**
     * Turns XML text into a UTF-8 byte stream for the importer.
     */
    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
