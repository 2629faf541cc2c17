/*
 * Imports a custom qualification by first syncing it through the qualification management service
 * and then saving it with the qualification service. The saved entity is what gets reported as
 * imported. When the import info says objects must not be persisted, nothing is synced or saved,
 * and a FAILED status carrying the object as given is returned. processClonedObject does no work,
 * and getImportClass ties this handler to CustomQualification.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.objective.IQualificationManagementService;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportCustomQualificationService extends BaseImportService implements IElementImportService<CustomQualification> {
    private static final Logger logger = LoggerFactory.getLogger(ImportCustomQualificationService.class);

    @Autowired
    private IQualificationService qualificationService;

    @Autowired
    private IQualificationManagementService qualificationManagementService;


    @Override
    public XmlImportStatus importObject(CustomQualification qualification, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        if (forceImportInfo.isPersistObjects()) {
            // A non-null id means the object arrived with an identity already; here it only
            // decides whether the log line starts with "Force ".
            boolean forceImport = (qualification.getId() != null);
            // Syncing runs before the save, so whatever the management call changes on the object
            // is part of what is persisted; sync problems are only logged as warnings and do not
            // stop the save.
            syncCustomQualificationWithLicences(qualification);
            CustomQualification savedQualification = qualificationService.save(qualification);
            logger.info((forceImport ? "Force " : "") + "Imported CustomQualification {}", savedQualification);
            return forceImportInfo.getStatus().imported(savedQualification);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, qualification, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // nothing to do
    }

    @Override
    public Class<CustomQualification> getImportClass() {
        return CustomQualification.class;
    }

    /**
     * Casts to CustomQualification, so any other Qualification subtype would throw
     * ClassCastException here. The management service adds messages to the errors list, and each
     * one is logged at warn level; an empty list logs nothing.
     */
    private void syncCustomQualificationWithLicences(Qualification qualification) {
        List<String> errors = new ArrayList<>();
        CustomQualification customQualification = (CustomQualification) qualification;
        int hash = customQualification.amazonHashCode();
        String name = qualification.getName();
        qualificationManagementService.syncQualification(errors, customQualification, hash, name);
        for (String e : errors) {
            logger.warn(e);
        }
    }
}
