/*
 * Integration tests for packaging a machine run's project into a zip and bringing it back, against
 * a running Spring Boot application. machineRun builds a machine config, a campaign and a run;
 * packageService turns the run into a project, and packageFileService exports it to zip bytes. The
 * first test reads the bytes back, the second imports a richer package in create-new and then
 * overwrite mode after changing the installation, and the third drops a package into the migration
 * import folder and runs the startup import step. Tests that import first call installation() to
 * ensure an account, user and workforce exist, and they reset ProductLicenseContextHolder to null
 * in finally.
 */
package com.zallero.requester.service.project.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.service.migration.packages.IPackageFileService;
import com.dorsadex.service.properties.MigrationProperties;
import com.dorsadex.service.startup.step.impl.PackagesImportStep;
import com.zallero.account.model.Account;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.account.model.License;
import com.zallero.account.model.User;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.dorsadex.repository.account.IAccountRepository;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;
import com.zallero.requester.export.xml.util.ImportConfiguration;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.campaign.ICampaignConfigurationService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.project.IPackageService;
import com.zallero.requester.service.project.PackageMetaInfoKey;
import com.zallero.requester.service.rule.IBonusService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.rule.IRuleTemplateService;
import com.zallero.requester.service.usecase.IMachineSourceService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.IMachineWorkSettingService;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.requester.service.xml.IXmlImporterService;
import com.zallero.requester.service.xml.ProjectImportResults;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class PackageServiceTest {

    @Autowired
    private IPackageFileService packageFileService;

    @Autowired
    private IPackageService packageService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private IMachineConfigRepository machineConfigRepository;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private IRuleService ruleService;

    @Autowired
    private IRuleTemplateService ruleTemplateService;

    @Autowired
    private IBonusService bonusService;

    @Autowired
    private IMachineWorkSettingService machineWorkSettingService;

    @Autowired
    private IMachineSourceService machineSourceService;

    @Autowired
    private ITemplateService templateService;

    @Autowired
    private IWorkCategoryService workCategoryService;

    @Autowired
    private IXmlImporterService importerService;

    @Autowired
    private IUserService userService;

    @Autowired
    private IAccountRepository accountRepository;

    @Autowired
    private IAccountService accountService;

    @Autowired
    private ILicenseService licenseService;

    @Autowired
    private IWorkforceService workforceService;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private ICampaignConfigurationService campaignConfigurationService;

    @Autowired
    private MigrationProperties migrationProperties;

    @Autowired
    private PackagesImportStep packagesImportStep;

    @Test
    public void projectOfARunIsExportedToAPackageAndReadBack() throws Exception {
        // The full random UUID goes into every name and the inclusion code, so assertions can find
        // this test's rows.
        String tag = UUID.randomUUID().toString();
        Run run = machineRun(tag, "<config></config>", null);
        Campaign campaign = run.getCampaign();

        // The project is built from the run's uuid and its campaign id, and its name is expected
        // to be the campaign title followed by a space and more text.
        Project project = packageService.createProjectFromRun(run.getUuid(), campaign.getId()).getProject();
        assertTrue(project.getName().startsWith(campaign.getTitle() + " "));
        // The map pairs the run id with its campaign id, and the export's output stream is turned
        // into the zip bytes used below.
        byte[] zip = packageFileService.exportProjectToZip(project,
                Collections.singletonMap(run.getId(), campaign.getId()), null).getOutStream().toByteArray();

        // Reading straight from the bytes needs no file; the project must hold exactly one
        // business process, the packaged run.
        Project read = packageService.readProjectFromArchiveContent(zip).getProject();
        assertEquals(project.getName(), read.getName());
        assertEquals(1, read.getBusinessProcesses().size());
        Run packagedRun = read.getBusinessProcesses().get(0);
        assertEquals(run.getUuid(), packagedRun.getUuid());
        assertEquals(campaign.getUuid(), packagedRun.getCampaign().getUuid());
        // machineRun set the inclusion code to "package-" plus the tag, and it must survive the
        // trip through the package.
        assertEquals("package-" + tag, packagedRun.getCampaign().getMachineConfig().getInclusionCode());

        // readMetaInfoFromArchive takes a File, so the bytes go to a temp file that finally
        // deletes even when an assertion fails.
        File file = File.createTempFile("package", ".zip");
        try {
            Files.write(file.toPath(), zip);
            Map<PackageMetaInfoKey, String> metaInfo = packageService.readMetaInfoFromArchive(file);
            assertEquals(project.getName(), metaInfo.get(PackageMetaInfoKey.NAME));
        } finally {
            file.delete();
        }
    }

    @Test
    public void projectWithADataStoreIsExportedAndImportedBackAlsoOverwritingItsCampaign() throws Exception {
        // A short tag keeps the data store name ("package_rates_" plus tag) short.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String dataStoreName = "package_rates_" + tag;
        installation();
        DataStoreAuditContext audit = new DataStoreAuditContext(DataStoreAuditContext.DEFAULT_SYSTEM_USER, "package");
        // The CSV has a header and two rows; later the store is deleted, so a count of 2 after
        // import shows the rows came from the package.
        dataStoreService.createDataStoreFromFile(ExternalDataStoreContextDTO.newBuilder()
                .dataStoreName(dataStoreName)
                .externalDataStoreType(ExternalDataStoreType.COMMON)
                .fileResource(new ByteArrayInputStream("code,rate\nEUR,1.08\nGBP,1.27\n".getBytes(StandardCharsets.UTF_8)))
                .auditContext(audit)
                .build());
        BusinessRule rule = new BusinessRule();
        rule.setName("package-rule-" + tag);
        rule.setUuid(UUID.randomUUID().toString());
        rule.setRuleType(RuleTypeEnum.WORKFLOW_RULE);
        rule.setContent("// rule " + tag);
        // The parameter points to its template and the template lists the parameter, and the
        // template is saved before the rule refers to it.
        BusinessRuleTemplate ruleTemplate = new BusinessRuleTemplate();
        ruleTemplate.setName("package-rule-template-" + tag);
        BusinessRuleTemplateParam param = new BusinessRuleTemplateParam();
        param.setName("rate");
        param.setTemplate(ruleTemplate);
        ruleTemplate.getParams().add(param);
        rule.setTemplate(ruleTemplateService.save(ruleTemplate));
        // The JSON key matches the template's "rate" parameter; the imported rule must carry the
        // same string.
        rule.setParamValues("{\"rate\":\"1.08\"}");
        rule = ruleService.save(rule);
        // Only the config content names the data store, and the project built from this run must
        // then list exactly one data store.
        Run run = machineRun(tag, "<config><datastore name=\"" + dataStoreName + "\"/></config>", rule);
        Campaign campaign = run.getCampaign();
        // the packaged parts that a new import clones: a config of its own (not an included one) with its use case and
        // source, the bonus of the run and the template of the rule
        MachineConfig config = machineConfigRepository.getById(campaign.getMachineConfig().getId());
        // machineRun gave the config "package-" plus the tag as its inclusion code; here the code
        // is set to the config's own uuid.
        config.setInclusionCode(config.getUuid());
        MachineWorkSetting useCase = new MachineWorkSetting();
        useCase.setName("package-use-case-" + tag);
        useCase.setVersion(new ChainVersion());
        // The use case needs a saved template of type BASE_MACHINE and a saved category of the
        // MACHINE executing type before it is saved itself.
        Template useCaseTemplate = new Template();
        useCaseTemplate.setName("package-use-case-template-" + tag);
        useCaseTemplate.setType(TemplateTypeEnum.BASE_MACHINE);
        useCaseTemplate.setContent("<config></config>");
        useCaseTemplate.setVersion(new ChainVersion());
        useCase.setTemplate(templateService.save(useCaseTemplate));
        WorkCategory category = new WorkCategory();
        category.setName("package-category-" + tag);
        category.setExecutingType(ExecutingTypeEnum.MACHINE);
        useCase.setCategory(workCategoryService.save(category));
        useCase = machineWorkSettingService.save(useCase);
        config.setMachineWorkSetting(useCase);
        MachineCampaignSource source = new MachineCampaignSource();
        source.setName("package-source-" + tag);
        source.setVersion(new ChainVersion());
        source = machineSourceService.save(source);
        config.setSource(source);
        // One merge stores the inclusion code, the use case and the source on the config.
        machineConfigRepository.merge(config);
        BonusStrategy bonus = new BonusStrategy();
        bonus.setName("package-bonus-" + tag);
        bonus.setBusinessRule(rule);
        // The bonus points to the rule, and merging the run stores the bonus link that the export
        // packages.
        run.setBonusStrategy(bonusService.save(bonus));
        run = runRepository.merge(run);
        Project project = packageService.createProjectFromRun(run.getUuid(), campaign.getId()).getProject();
        assertEquals(1, project.getProjectDataStores().size());
        File file = File.createTempFile("package", ".zip");
        // The license context is set before export and both imports, and finally clears it so
        // later tests start without one.
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS)));
        try {
            Files.write(file.toPath(), packageFileService.exportProjectToZip(project,
                    Collections.singletonMap(run.getId(), campaign.getId()), null).getOutStream().toByteArray());
            // The INSTANCE entry in the package meta info is expected to be "localhost".
            assertEquals("localhost", packageService.readMetaInfoFromArchive(file).get(PackageMetaInfoKey.INSTANCE));
            // Deleting the data store means the import has to recreate it from the package.
            assertTrue(dataStoreService.delete(dataStoreService.getByName(dataStoreName, "columns"),
                    Collections.emptyList(), audit));
            // the campaign and its config parts changed here since the export: the package brings versions the
            // installation no longer has, and its rule is gone as in another installation
            campaign.getVersion().setVersionUuid(UUID.randomUUID().toString());
            campaign.setBusinessRules(new ArrayList<>());
            campaign = campaignService.save(campaign);
            bonus = bonusService.getById(run.getBonusStrategy().getId());
            bonus.setBusinessRule(null);
            bonusService.save(bonus);
            // The campaign's rule list was emptied and the bonus detached before this, so nothing
            // saved still points at the rule when it is deleted; delete must report true.
            assertTrue(ruleService.delete(rule.getId()));
            config.getVersion().setVersionUuid(UUID.randomUUID().toString());
            config = machineConfigRepository.merge(config);
            useCase.getVersion().setVersionUuid(UUID.randomUUID().toString());
            useCase = machineWorkSettingService.save(useCase);
            source.getVersion().setVersionUuid(UUID.randomUUID().toString());
            source = machineSourceService.save(source);

            // CREATE_NEW_ENTITIES with empty maps makes the import produce a new campaign, config,
            // use case, source and bonus, which the id comparisons below check.
            ProjectImportResults created = importerService.importProject(read(file), "package", file,
                    new ImportConfiguration(PackageImportMode.CREATE_NEW_ENTITIES, new HashMap<>(), new HashMap<>()));
            assertEquals(2, dataStoreService.getRowCount(dataStoreName));
            // The imported campaign is looked up by the uuid of the first imported run's campaign,
            // with its business rules fetched for the checks below.
            Campaign imported = campaignService.getByUUID(created.getImportedRuns().get(0).getCampaign().getUuid(),
                    "businessRules");
            assertTrue(!imported.getId().equals(campaign.getId()));
            // each campaign keeps a configuration of its own
            assertEquals(campaign.getId(), campaignConfigurationService.getByCampaignId(campaign.getId()).getCampaign().getId());
            assertEquals(imported.getId(), campaignConfigurationService.getByCampaignId(imported.getId()).getCampaign().getId());
            assertEquals(campaign.getTitle(), imported.getTitle());
            assertEquals(rule.getContent(), imported.getBusinessRules().get(0).getContent());
            assertEquals(rule.getParamValues(), imported.getBusinessRules().get(0).getParamValues());
            // the imported rule's template has the parameter, and the template it was copied from keeps its own
            for (Long templateId : Arrays.asList(imported.getBusinessRules().get(0).getTemplate().getId(), rule.getTemplate().getId())) {
                assertEquals("rate", ruleTemplateService.getByIdEager(templateId, "params").getParams().iterator().next().getName());
            }
            // The imported run is loaded by uuid with its bonus strategy fetched, since only that
            // bonus is compared here.
            BonusStrategy importedBonus = runRepository.getEager("uuid", created.getImportedRuns().get(0).getUuid(),
                    "bonusStrategy").getBonusStrategy();
            assertEquals(bonus.getName(), importedBonus.getName());
            assertTrue(!importedBonus.getId().equals(bonus.getId()));
            // The imported campaign is reloaded with its machine config to get the config uuid,
            // then the config is fetched with its use case and source.
            MachineConfig importedConfig = machineConfigRepository.getEager("uuid",
                    campaignService.getByUUID(imported.getUuid(), "machineConfig").getMachineConfig().getUuid(),
                    "machineWorkSetting", "source");
            assertTrue(!importedConfig.getId().equals(config.getId()));
            assertEquals(useCase.getName(), importedConfig.getMachineWorkSetting().getName());
            assertTrue(!importedConfig.getMachineWorkSetting().getId().equals(useCase.getId()));
            assertEquals(source.getName(), importedConfig.getSource().getName());
            assertTrue(!importedConfig.getSource().getId().equals(source.getId()));

            // OVERWRITE mode with the imported campaign's id targets that campaign instead of
            // creating a new one.
            ImportConfiguration overwrite = new ImportConfiguration(PackageImportMode.OVERWRITE, new HashMap<>(), new HashMap<>());
            overwrite.setOverwrittenCampaignId(imported.getId());
            importerService.importProject(read(file), "package", file, overwrite);
            Campaign overwritten = campaignService.getByUUID(imported.getUuid(), "businessRules");
            // The campaign keeps its id, gets the packaged rule content back and the data store
            // still has 2 rows, not 4.
            assertEquals(imported.getId(), overwritten.getId());
            assertEquals(rule.getContent(), overwritten.getBusinessRules().get(0).getContent());
            assertEquals(2, dataStoreService.getRowCount(dataStoreName));
        } finally {
            ProductLicenseContextHolder.setContext(null);
            file.delete();
        }
    }

    @Test
    public void packagesOfTheImportFolderAreImportedOnceAtStartAndOnlyWithALicense() throws Exception {
        installation();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        Run run = machineRun(tag, "<config></config>", null);
        Project project = packageService.createProjectFromRun(run.getUuid(), run.getCampaign().getId()).getProject();
        String key = "predefined_" + tag;
        // The package goes into the backup import folder from MigrationProperties, named by key,
        // and mkdirs creates the folder if needed.
        File file = new File(migrationProperties.getBackupImportFolder(), key + ".zip");
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), packageFileService.exportProjectToZip(project,
                    Collections.singletonMap(run.getId(), run.getCampaign().getId()), null).getOutStream().toByteArray());

            // With no license context set, the step imports nothing, so only the original run
            // carries this title.
            packagesImportStep.execute();
            assertEquals(Long.valueOf(1), runRepository.countByProperty("title", run.getTitle()));

            ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS)));
            // With the EXPRESS license the package is imported, giving a second run with the same
            // title, and its key is recorded in the migrated-packages global preference.
            packagesImportStep.execute();
            assertEquals(Long.valueOf(2), runRepository.countByProperty("title", run.getTitle()));
            assertTrue(preferenceService.getGlobalPreference(PreferenceKeys.PREF_MIGRATED_PACKAGES.name())
                    .getStringValue().contains(key));
            // A third run of the step finds the key already recorded and imports nothing more, so
            // the count stays at 2.
            packagesImportStep.execute();
            assertEquals(Long.valueOf(2), runRepository.countByProperty("title", run.getTitle()));
        } finally {
            ProductLicenseContextHolder.setContext(null);
            file.delete();
        }
    }

    /**
     * Creates the machine config with a fresh ChainVersion, a machine campaign linked to it, and a
     * run titled like the campaign, which is the title the import step test counts.
     */
    private Run machineRun(String tag, String configContent, BusinessRule rule) {
        MachineConfig config = new MachineConfig();
        config.setName("package-" + tag);
        config.setUuid(UUID.randomUUID().toString());
        config.setInclusionCode("package-" + tag);
        config.setContent(configContent);
        config.setVersion(new ChainVersion());
        config = machineConfigRepository.create(config);
        Campaign campaign = new Campaign();
        campaign.setTitle("package-" + tag);
        campaign.setExecutingType(ExecutingTypeEnum.MACHINE);
        campaign.setMachineConfig(config);
        if (rule != null) {
            // The singleton list is copied into an ArrayList because Collections.singletonList
            // cannot be modified.
            campaign.setBusinessRules(new ArrayList<>(Collections.singletonList(rule)));
        }
        campaign.setVersion(new ChainVersion());
        campaign = campaignService.save(campaign);
        Run run = new Run();
        run.setTitle(campaign.getTitle());
        run.setUuid(UUID.randomUUID().toString());
        run.setCampaign(campaign);
        run.setDescription(new RunDescription());
        return runRepository.create(run);
    }

    /**
     * What an installation has before a package comes in: its account with a default license, a user and a workforce.
     */
    private void installation() {
        // The first stored account is reused, or a new one is made; when it has no default license
        // it gets a new uuid and a saved license.
        List<Account> accounts = accountRepository.findAll();
        Account account = accounts.isEmpty() ? new Account() : accounts.get(0);
        if (account.getDefaultLicense() == null) {
            License license = new License();
            license.setUuid(UUID.randomUUID().toString());
            license.setName("Default license");
            account.setUuid(UUID.randomUUID().toString());
            account.setDefaultLicense(licenseService.save(license));
            accountService.updateAccount(account);
        }
        // A user is added only when no active user exists, and a workforce only when none is
        // stored.
        if (userService.getActiveUsers().isEmpty()) {
            User user = new User();
            user.setUsername("requester");
            user.setStatus(UserStatus.ACTIVE);
            userService.save(user);
        }
        if (workforceService.findAll().isEmpty()) {
            Workforce workforce = new Workforce();
            workforce.setName("Default workforce");
            workforceService.save(workforce);
        }
    }

    /**
     * The meta info gives the package's source version, which readProjectFromArchiveFile needs
     * alongside the file.
     */
    private Project read(File file) throws Exception {
        return packageService.readProjectFromArchiveFile(file,
                packageService.getSourceVersion(packageService.readMetaInfoFromArchive(file))).getProject();
    }
}
