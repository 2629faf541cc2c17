/*
 * Imports a qualification preset by first importing the qualification behind each of its
 * requirements and then saving the preset with the qualification preset service. Each requirement
 * receives the object returned from importObjectWithCheck, so the saved preset refers to the
 * imported qualifications rather than the ones read from the import. Without persisting, the
 * qualifications are still processed, and a FAILED status with the unsaved preset is returned.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.service.qualification.IQualificationPresetService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportQualificationPresetService extends BaseImportService implements IElementImportService<QualificationPreset> {
    private static final Logger logger = LoggerFactory.getLogger(ImportQualificationPresetService.class);

    @Autowired
    private IQualificationPresetService qualificationPresetService;


    @Override
    public XmlImportStatus importObject(QualificationPreset qualificationPreset, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // With an empty requirement list the loop does nothing and the preset is saved as is;
        // otherwise each returned object is cast to Qualification and set back on its requirement.
        for (QualificationRequirement requirement: qualificationPreset.getQualificationRequirements()) {
            XmlExportImportObject xmlObject = requirement.getQualification();
            XmlImportStatus importStatus = importObjectWithCheck(xmlObject, forceImportInfo, parentForceImported);
            requirement.setQualification((Qualification) importStatus.getObject());
        }

        if (forceImportInfo.isPersistObjects()) {
            // Only picks the "Force " log prefix when the incoming preset already has an id.
            boolean forceImport = (qualificationPreset.getId() != null);

            QualificationPreset savedQualificationPreset = qualificationPresetService.save(qualificationPreset);
            logger.info((forceImport ? "Force " : "") + "Imported QualificationPreset {}", savedQualificationPreset);

            return forceImportInfo.getStatus().imported(savedQualificationPreset);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, qualificationPreset, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // nothing to do
    }

    @Override
    public Class<QualificationPreset> getImportClass() {
        return QualificationPreset.class;
    }
}
