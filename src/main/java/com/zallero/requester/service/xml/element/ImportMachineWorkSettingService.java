/*
 * Imports a machine work setting by importing its template and category through
 * importObjectWithCheck and putting the returned objects back on the setting. It then imports the
 * answers, reconciles the public ID with any existing setting that has the same one, and saves.
 * For package imports, the saved setting's chain version is aligned with the package version
 * afterwards. processClonedObject copies the enabled flag, answer timestamps and template version
 * identity from the source setting to its clone.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.usecase.IMachineWorkSettingService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportMachineWorkSettingService extends BaseImportService implements IElementImportService<MachineWorkSetting> {
    private static final Logger logger = LoggerFactory.getLogger(ImportMachineWorkSettingService.class);

    @Autowired
    private IMachineWorkSettingService machineWorkSettingService;

    @Override
    public XmlImportStatus importObject(MachineWorkSetting machineWorkSetting, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        XmlExportImportObject template = machineWorkSetting.getTemplate();
        // The template and category are imported with no null check, each with the same flags as
        // this call, and the casts expect a Template and a WorkCategory back.
        XmlImportStatus templateImportStatus = importObjectWithCheck(template, forceImportInfo, parentForceImported);
        machineWorkSetting.setTemplate((Template) templateImportStatus.getObject());

        XmlExportImportObject category = machineWorkSetting.getCategory();
        XmlImportStatus categoryImportStatus = importObjectWithCheck(category, forceImportInfo, parentForceImported);
        machineWorkSetting.setCategory((WorkCategory) categoryImportStatus.getObject());

        // resolve answers parent links and import answer
        restoreParentRelationsAndImport(machineWorkSetting.getAnswers(), forceImportInfo, parentForceImported);

        // init public ID against an existing setting with the same public ID
        initSettingPublicId(machineWorkSetting, machineWorkSettingService.getByPublicId(machineWorkSetting.getPublicId()));

        // Everything above, including the public ID step, runs even when persisting is off; only
        // the save and the chain update depend on this flag.
        if (forceImportInfo.isPersistObjects()) {
            // Only picks the "Force " log prefix when the incoming setting already has an id.
            boolean forceImport = (machineWorkSetting.getId() != null);
            MachineWorkSetting importedUseCase = machineWorkSettingService.save(machineWorkSetting);
            // Runs after the save and only for package imports, passing both the saved and the
            // incoming setting along with the overwrite change set.
            if (forceImportInfo.isPackageImport()) {
                chainService.updateChainVersionToPackageVersion(importedUseCase, machineWorkSetting, forceImportInfo.getOverwriteChangeSet());
            }

            logger.info((forceImport ? "Force " : "") + "Imported {}", importedUseCase);
            return forceImportInfo.getStatus().imported(importedUseCase);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, machineWorkSetting, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        MachineWorkSetting sourceUseCase = (MachineWorkSetting) sourceObject;
        MachineWorkSetting clonedUseCase = (MachineWorkSetting) clonedObject;

        // The enabled flag is taken from the source, so the clone matches its source's enabled
        // state.
        clonedUseCase.setEnabled(sourceUseCase.isEnabled());

        // copy Answer last modified from the source
        for (int i = 0; i < clonedUseCase.getAnswers().size(); i++) {
            // Answers are paired by position, so the source must have at least as many answers as
            // the clone, in the same order, or get throws IndexOutOfBoundsException.
            Answer clonedAnswer = clonedUseCase.getAnswers().get(i);
            Answer sourceAnswer = sourceUseCase.getAnswers().get(i);
            clonedAnswer.setLastModified(sourceAnswer.getLastModified());
        }

        // Only the chain UUID, last modified date and version UUID of the template version are
        // copied; a source without a template leaves the clone's template untouched.
        if (sourceUseCase.getTemplate() != null) {
            clonedUseCase.getTemplate().getVersion().setChainUuid(sourceUseCase.getTemplate().getVersion().getChainUuid());
            clonedUseCase.getTemplate().getVersion().setLastModified(sourceUseCase.getTemplate().getVersion().getLastModified());
            clonedUseCase.getTemplate().getVersion().setVersionUuid(sourceUseCase.getTemplate().getVersion().getVersionUuid());
        }
    }

    @Override
    public Class<MachineWorkSetting> getImportClass() {
        return MachineWorkSetting.class;
    }
}
