/*
 * Repository contract for XML import objects, adding a bulk reset of the last-in-chain flag.
 */
package com.zallero.dorsadex.repository.xml;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.Chain;

public interface IXmlImporterRepository extends IGenericRepository<XmlExportImportObject, Long> {

    void updateNotLastVersions(Chain chain);
}
