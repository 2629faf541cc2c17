/*
 * Imports a field schema by first passing its answers to restoreParentRelationsAndImport and then
 * saving the schema with the field schema service when persisting is on. Without persisting, the
 * answers step still runs and a FAILED status with the unsaved schema is returned.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportFieldSchemaService extends BaseImportService implements IElementImportService<FieldSchema> {
    private static final Logger logger = LoggerFactory.getLogger(ImportFieldSchemaService.class);

    @Autowired
    private IFieldSchemaService fieldSchemaService;

    @Override
    public XmlImportStatus importObject(FieldSchema fieldSchema, XmlImportInfo importInfo, boolean parentForceImported) {
        // Answers are processed before the save, with this call's import info and
        // parentForceImported flag passed on unchanged, so the save happens after their import
        // step.
        restoreParentRelationsAndImport(fieldSchema.getAnswers(), importInfo, parentForceImported);

        if (importInfo.isPersistObjects()) {
            // Only decides whether the log line starts with "Force ", which happens when the
            // schema already carries an id.
            boolean forceImport = (fieldSchema.getId() != null);

            FieldSchema persistedFieldSchema = fieldSchemaService.save(fieldSchema);
            logger.info((forceImport ? "Force " : "") + "Imported {}", persistedFieldSchema);

            return importInfo.getStatus().imported(persistedFieldSchema);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, fieldSchema, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // nothing to do
    }

    @Override
    public Class<FieldSchema> getImportClass() {
        return FieldSchema.class;
    }
}
