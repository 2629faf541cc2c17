/*
 * Handles qualifications that are not custom by never saving them: importObject reports each one
 * as duplicated, with a message naming its id and name, whatever the persist flag or parent state.
 * processClonedObject does no work.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.springframework.stereotype.Service;

@Service
public class ImportQualificationService extends BaseImportService implements IElementImportService<Qualification> {

    @Override
    public XmlImportStatus importObject(Qualification qualification, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // For a qualification with id 5 and name "X", the message reads "Not Custom Qualification
        // with id=5 and name=X".
        return forceImportInfo.getStatus().duplicated(qualification, "Not Custom Qualification with id="
                + qualification.getId() + " and name=" + qualification.getName());
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // nothing to do
    }

    @Override
    public Class<Qualification> getImportClass() {
        return Qualification.class;
    }
}
