/*
 * Saves an exported answer type on this host when the import info allows persisting. The saved
 * instance is returned in an imported status, so callers such as ImportAnswerService can link to
 * it.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.service.answer.IAnswerTypeService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportAnswerTypeService extends BaseImportService implements IElementImportService<AnswerType> {
    private static final Logger logger = LoggerFactory.getLogger(ImportAnswerTypeService.class);

    @Autowired
    private IAnswerTypeService answerTypeService;

    @Override
    public XmlImportStatus importObject(AnswerType answerType, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // Saving needs persisting enabled plus either a new object (null id) or force import
        // allowed for it. An existing type without force permission gets the same FAILED status,
        // carrying "persistObjects=false", as one with persisting off.
        if (forceImportInfo.isPersistObjects() && (forceImportInfo.isAllowForceImport(answerType) || answerType.getId() == null)) {
            // Taken from the incoming id before the save, so the "Force " prefix in the log marks
            // objects that already had an id.
            boolean forceImport = answerType.getId() != null;

            AnswerType savedAnswerType = answerTypeService.save(answerType);
            logger.info((forceImport ? "Force " : "") + "Imported {}", savedAnswerType);
            return forceImportInfo.getStatus().imported(savedAnswerType);
        }
        return new XmlImportStatus(XmlImportStatus.Status.FAILED, answerType, "persistObjects=false");
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // not need to clone object
    }

    @Override
    public Class<AnswerType> getImportClass() {
        return AnswerType.class;
    }
}
