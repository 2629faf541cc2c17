package com.zallero.requester.service.project;

import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.DataStoreConflict;

import java.io.File;
import java.util.Map;

/**
 * Processes package archive files when trying to import data stores. Resolves name differences
 * according to conflict resolutions.
 */
public interface IDataStoreImportService {
	
    /**
     * The conflicts are keyed by name and carry the chosen resolutions. The existing project and
     * the UUID of the new project together decide where the imported stores belong.
     */
    XmlImportInfo importDataStores(Project existingProject, String newProjectUUID, File file,
            Map<String, DataStoreConflict> dataStoreConflicts) throws Exception;

}
