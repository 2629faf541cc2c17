/*
 * Contract for a per-type import handler: it imports one object of type T under the given import
 * info, optionally updating its UID value, adjusts a cloned object against its original, and
 * reports the class it handles.
 */
package com.zallero.requester.service.xml;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;

public interface IElementImportService<T extends XmlExportImportObject> {

    XmlImportStatus importObject(T exportImportObject, XmlImportInfo importInfo, boolean updateUidValue);


    void processClonedObject(XmlExportImportObject clonedExportObject, XmlExportImportObject originalExportObject);

    Class<T> getImportClass();

}
