/*
 * Contract for XML import: parse a stream into a wrapper of objects while skipping listed
 * attributes, import such a wrapper with optional duplicate checks, import a single entity of a
 * forwarded type, and import a whole project from a file under an import configuration. Reflection
 * exceptions from importObjects and JAXB errors from parsing reach the caller unchanged.
 */
package com.zallero.requester.service.xml;

import com.zallero.requester.export.xml.model.XmlObjectListWrapper;
import com.zallero.requester.export.xml.util.ImportConfiguration;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatusWrapper;
import com.zallero.requester.model.project.Project;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.xml.bind.JAXBException;

public interface IXmlImporterService {

    XmlImportInfo importObjects(XmlObjectListWrapper exportObjects, XmlImportInfo importInfo, boolean checkForDuplicates) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException;
    XmlObjectListWrapper importObjectsFromXml(InputStream xmlStream, List<String> ignoredAttributes) throws JAXBException;
    XmlImportStatusWrapper importEntity(InputStream xmlStream, Class forwardType, boolean allowCheckDuplicates);
    ProjectImportResults importProject(Project project, String projectName, File projectFile, ImportConfiguration importConfig);
}
