/*
 * Extends the base service for Package entities with archive handling. Projects are built from a
 * run or read from archive bytes or files, each as a ProjectConversionResult. Archive meta info is
 * read into a map keyed by PackageMetaInfoKey.
 */
package com.zallero.requester.service.project;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.project.dto.ProjectConversionResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Export-import service for project packages.
 */
public interface IPackageService extends IBaseService<com.zallero.requester.model.project.Package, Long> {

    /**
     * Loads whole project data in order to create package archive from it.
     */
    ProjectConversionResult createProjectFromRun(String runUuid, Long runId);

    ProjectConversionResult readProjectFromArchiveContent(byte[] content) throws IOException, JAXBException;

    /**
     * Unlike readProjectFromArchiveContent, this variant reads from a file and also takes a
     * version string.
     */
    ProjectConversionResult readProjectFromArchiveFile(File file, String version) throws IOException, JAXBException;

    Map<PackageMetaInfoKey, String> readMetaInfoFromArchive(File archiveFile) throws IOException;

    /**
     * Takes a meta info map of the shape returned by readMetaInfoFromArchive.
     */
    String getSourceVersion(final Map<PackageMetaInfoKey, String> metaInfo);

    /**
     * Counts CSV records read from the stream; read failures surface as IOException.
     */
    int getCsvRecordCount(InputStream stream) throws IOException;

    void changeDataStoreName(Project project, ExternalDataStore dataStore,
            String newName);

}
