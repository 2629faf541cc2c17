/*
 * Imports an external data store after its field schema. The schema goes through
 * importObjectWithCheck, the result replaces the store's schema, and only then is the persist flag
 * checked. When persisting, the store's id is cleared so createDataStore makes a new row linked to
 * the imported schema's id, with an audit context built from the importing user name. The
 * old-to-new id pair is then registered on the import info.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Import handler for external data stores; the field schema is imported first and the store is
 * always created as a new row when objects are persisted.
 */
@Service
public class ImportExternalDataStoreService extends BaseImportService implements IElementImportService<ExternalDataStore> {
    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Override
    public XmlImportStatus importObject(ExternalDataStore rqDataStore, XmlImportInfo importInfo, boolean parentForceImported) {
        // import field schema first.
        FieldSchema fieldSchema = rqDataStore.getFieldSchema();
        // parentForceImported is passed as false, so the schema is imported as if its parent were
        // not force imported, whatever this call received.
        XmlImportStatus schemaStatus = importObjectWithCheck(fieldSchema, importInfo, false);
        FieldSchema schema = (FieldSchema) schemaStatus.getObject();

        rqDataStore.setFieldSchema(schema);
        // The schema import above has already run when this returns FAILED, so a run without
        // persisting still processes the schema.
        if (!importInfo.isPersistObjects()) {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, rqDataStore, MESSAGE_PERSIST_OBJECTS_FALSE);
        }
        DataStoreAuditContext auditContext = new DataStoreAuditContext(importInfo.getUserName());
        Long oldId = rqDataStore.getId();
        // Keeping the old id before clearing it lets registerDataStoreIdChange pair, say, exported
        // id 12 with whatever new id the create call assigns.
        rqDataStore.setId(null);

        ExternalDataStore createdDataStore = dataStoreService.createDataStore(rqDataStore, schema.getId(), auditContext);

        importInfo.registerDataStoreIdChange(oldId, createdDataStore.getId());

        return importInfo.getStatus().imported(createdDataStore);
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {

    }

    @Override
    public Class<ExternalDataStore> getImportClass() {
        return ExternalDataStore.class;
    }
}
