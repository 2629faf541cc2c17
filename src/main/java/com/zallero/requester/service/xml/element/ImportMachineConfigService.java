/*
 * Imports a machine config together with the objects it refers to. importObject first links the
 * config to an already imported config bundle, defaults the inclusion code to the UUID and fails
 * on an inclusion code clash. It then sets environment fields and a fresh UUID when needed,
 * imports the work setting, source and template and swaps in the results, points each option back
 * at the config, imports the answers and finally saves. processClonedObject copies answer
 * timestamps and template version identity from a source config onto its clone.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.account.model.Account;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.MachineConfigOption;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.machine.MachineConfigBundle;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.repository.machine.bundle.IMachineConfigBundleRepository;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportMachineConfigService extends BaseImportService implements IElementImportService<MachineConfig> {
    private static final Logger logger = LoggerFactory.getLogger(ImportMachineConfigService.class);

    @Autowired
    private IMachineConfigService machineConfigService;

    @Autowired
    private IAccountService accountService;

    @Autowired
    private IMachineConfigBundleRepository configBundleRepository;

    @Override
    public XmlImportStatus importObject(MachineConfig config, XmlImportInfo importInfo, boolean parentForceImported) {
        // Runs first, so a config whose bundle was not imported fails before any related object is
        // imported or saved.
        checkAndLinkToMachineConfigBundle(config, importInfo);

        String inclusionCode = config.getInclusionCode();
        // A config without an inclusion code takes its UUID as the code, both locally and on the
        // object, so the clash check and the save use the same value.
        if (inclusionCode == null) {
            logger.debug("No inclusionCode was provided for config #{}. UUID is used for inclusion code", config.getUuid());
            inclusionCode = config.getUuid();
            config.setInclusionCode(config.getUuid());
        }

        // The clash check uses the inclusion code as it stands before initConfigUuid may replace
        // it. A clash is ignored when not persisting or when the parent was force imported;
        // otherwise the status is marked failed and the exception ends the import.
        if (machineConfigService.getByInclusionCode(inclusionCode) != null) {
            if (importInfo.isPersistObjects() && !parentForceImported) {
                String msg = "Failed to import machine config because of inclusion code conflict '" + inclusionCode + "'";
                importInfo.getStatus().failed(msg);
                throw new RuntimeException(msg);
            }
        }

        importMachineConfigSpecificFileds(config, importInfo, parentForceImported);

        if (importInfo.isPersistObjects()) {
            MachineConfig savedConfig = saveMachineConfig(config, importInfo);
            return importInfo.getStatus().imported(savedConfig);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, config, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        MachineConfig sourceConfig = (MachineConfig) sourceObject;
        MachineConfig clonedConfig = (MachineConfig) clonedObject;

        // copy Answer last modified from the source
        for (int i = 0; i < clonedConfig.getAnswers().size(); i++) {
            // Pairs answers by index, so the source must have at least as many answers as the
            // clone, in the same order, or get throws IndexOutOfBoundsException.
            Answer clonedAnswer = clonedConfig.getAnswers().get(i);
            Answer sourceAnswer = sourceConfig.getAnswers().get(i);
            clonedAnswer.setLastModified(sourceAnswer.getLastModified());
        }

        // Only the template version's chain UUID, last modified date and version UUID are copied;
        // when the source has no template, the clone's template is left as is.
        if (sourceConfig.getTemplate() != null) {
            clonedConfig.getTemplate().getVersion().setChainUuid(sourceConfig.getTemplate().getVersion().getChainUuid());
            clonedConfig.getTemplate().getVersion().setLastModified(sourceConfig.getTemplate().getVersion().getLastModified());
            clonedConfig.getTemplate().getVersion().setVersionUuid(sourceConfig.getTemplate().getVersion().getVersionUuid());
        }
    }

    @Override
    public Class<MachineConfig> getImportClass() {
        return MachineConfig.class;
    }

    /**
     * Environment fields and the UUID are set first. Referenced objects are then imported, and
     * their results replace the originals, so the saved config points at the imported instances.
     * Answers come last and use the same flags.
     */
    private void importMachineConfigSpecificFileds(MachineConfig config, XmlImportInfo importInfo, boolean parentForceImported) {
        initEnvSpecificMachineConfigFields(config);

        importMachineConfigWorkSetting(config, importInfo, parentForceImported);

        importMachineConfigSource(config, importInfo, parentForceImported);

        if (config.getTemplate() != null) {
            XmlImportStatus templateImportStatus = importObjectWithCheck(config.getTemplate(), importInfo, parentForceImported);
            config.setTemplate((Template) templateImportStatus.getObject());
        }

        for (MachineConfigOption option : config.getOptions()) {
            option.setMachineConfig(config);
        }

        // resolve answers parent links and import answer
        restoreParentRelationsAndImport(config.getAnswers(), importInfo, parentForceImported);
    }

    private void importMachineConfigWorkSetting(MachineConfig config, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        if (config.getMachineWorkSetting() != null) {
            XmlImportStatus importedStatus = importObjectWithCheck(config.getMachineWorkSetting(), forceImportInfo, parentForceImported);
            MachineWorkSetting importedWorkSetting = (MachineWorkSetting) importedStatus.getObject();
            config.setMachineWorkSetting(importedWorkSetting);
        }

    }

    private void importMachineConfigSource(MachineConfig config, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        if (config.getSource() != null) {
            XmlImportStatus importedStatus = importObjectWithCheck(config.getSource(), forceImportInfo, parentForceImported);
            MachineCampaignSource importedSource = (MachineCampaignSource) importedStatus.getObject();
            config.setSource(importedSource);
        }
    }

    /**
     * Overwrites whatever the import carried with values for the target environment: the current
     * account's UUID, the creation date as now and the deleted flag as false.
     */
    private void initEnvSpecificMachineConfigFields(MachineConfig config) {
        initConfigUuid(config);
        config.setAccountUUID(getAccount().getUuid());
        config.setCreationDate(new Date());
        config.setDeleted(false);
    }

    /**
     * A new UUID is made only when another config with a different id already holds this UUID; an
     * incoming config with a null id always gets one in that case. If the inclusion code equals
     * the old UUID, as after the default in importObject, it moves to the new UUID too.
     */
    private void initConfigUuid(MachineConfig config) {
        // generate new UUID if machine config already exists with same UUID
        MachineConfig sameUuidConfig = machineConfigService.getByUUID(config.getUuid());
        if ((sameUuidConfig != null) && !sameUuidConfig.getId().equals(config.getId())) {
            logger.debug("Generating new UUID for config {}", config);
            String newUuid = UUIDUtils.generateUUID();
            if (config.getUuid().equals(config.getInclusionCode())) {
                config.setInclusionCode(newUuid);
            }
            config.setUuid(newUuid);
        }
    }

    /**
     * The gavc value is split on colons, and its first three parts form the lookup key, so
     * "g:a:1.0:c" looks up "g:a:1.0". A value with fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a missing bundle marks the status failed and throws.
     */
    private void checkAndLinkToMachineConfigBundle(MachineConfig config, XmlImportInfo importInfo) {
        if (config.getGavc() != null) {
            String[] parts = config.getGavc().split(":");
            String gav = parts[0] + ":" + parts[1] + ":" + parts[2];
            MachineConfigBundle bundle = configBundleRepository.getBundleByGav(gav);
            if (bundle == null) {
                String msg =
                    "Machine config '" + config.getName() + "' import failed! Config library bundle '" + gav + "' was not imported!";
                importInfo.getStatus().failed(msg);
                throw new IllegalStateException(msg);
            }
            config.setBundle(bundle);
        }
    }

    /**
     * Saves the config, then for package imports aligns the saved config's chain version with the
     * package version; a non-null incoming id only adds "Force " to the log.
     */
    private MachineConfig saveMachineConfig(MachineConfig config, XmlImportInfo importInfo) {
        boolean forceImport = (config.getId() != null);
        MachineConfig savedConfig = machineConfigService.save(config);
        if (importInfo.isPackageImport()) {
            chainService.updateChainVersionToPackageVersion(savedConfig, config, importInfo.getOverwriteChangeSet());
        }
        logger.info((forceImport ? "Force " : "") + "Machine config {} was imported with options {}", savedConfig,
                   savedConfig.getOptions());
        return savedConfig;
    }

    private Account getAccount() {
        return accountService.getAccount();
    }

}
