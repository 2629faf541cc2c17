/*
 * Imports the data stores referenced by a deserialized project package. For each store, its name
 * and the caller's conflict map decide whether it is queued for XML import, mapped onto an
 * existing instance store, renamed, or used to overwrite an existing store's schema and content.
 * Id remappings and renames from every branch accumulate in one XmlImportInfo. Queued stores go
 * through the XML importer in one batch, and only afterwards is their content appended from the
 * archive file, so each new store exists before rows are written into it.
 */
package com.zallero.requester.service.project.impl;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.model.XmlObjectContainer;
import com.zallero.requester.export.xml.model.XmlObjectListWrapper;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.project.ProjectDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.project.IDataStoreContentProcessor;
import com.zallero.requester.service.project.IDataStoreImportService;
import com.zallero.requester.service.project.IPackageService;
import com.zallero.requester.service.project.dto.DataStoreConflict;
import com.zallero.requester.service.project.dto.PackageImportConflictResolution;
import com.zallero.requester.service.xml.IXmlImporterService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.service.xml.impl.BaseImportService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Service to support importing data stores from business process package.
 * </p>
 */

@Service
public class DataStoreImportService extends BaseImportService implements IDataStoreImportService {

	private static final Logger logger = LoggerFactory.getLogger(DataStoreImportService.class);

	@Autowired
	private IXmlImporterService importerService;

	@Autowired
	private IExternalDataStoreService dataStoreService;

	@Autowired
	private IPackageService packageService;

	@Autowired
	private ICreateDataStoreService createDataStoreService;

	@Autowired
	private IDataStoreContentProcessor dataStoreContentProcessor;

	@Autowired
	private ImportLog importLog;

	// Override Methods

	@Override
	public XmlImportInfo importDataStores(Project project, String userName, File archiveFile,
			Map<String, DataStoreConflict> conflicts) throws Exception {
		// Prepare business objects container
		XmlObjectListWrapper listWrapper = new XmlObjectListWrapper();
		List<XmlObjectContainer> objects = new ArrayList<>();
		listWrapper.setObjects(objects);

		// Maps each new name chosen under CREATE_WITH_NEW_NAME back to the store's name in the
		// package, and is passed to every content append call; for example, renaming packaged
		// "orders" to "orders_2" stores "orders_2" -> "orders".
		Map<String, String> originalDataStoreNames = new HashMap<>();
		// Collects the id changes and renamed names from all branches; the same object is later
		// handed to the importer and, when nothing is queued, returned as the result.
		XmlImportInfo info = new XmlImportInfo(ExternalDataStore.class, true);
		for (ProjectDataStore pds : project.getProjectDataStores()) {
			ExternalDataStore dataStoreInPackage = pds.getDataStore();
			String dataStoreName = dataStoreInPackage.getName();

			// Conflicts are looked up by the store's name as it appears in the package; a missing
			// entry means the caller reported no conflict for it.
			DataStoreConflict conflict = conflicts.get(dataStoreName);

			if (conflict == null) { // No conflict

				// Even without a reported conflict, an instance store with this name may exist, so
				// the name is checked again here.
				ExternalDataStore dataStoreOnInstance = dataStoreService.getByName(dataStoreName);

				if (dataStoreOnInstance == null) { // No instance data store
													// with the same name
					// Adding packed data store
					XmlObjectContainer<XmlExportImportObject> container = new XmlObjectContainer<>();
					container.setObject(dataStoreInPackage);
					objects.add(container);
					importLog.logInfo(logger, "Adding data store '%s' from package", dataStoreName);
				} else { // Non conflicting
					// The packaged store is not imported; its id is recorded as corresponding to
					// the existing instance store's id.
					info.registerDataStoreIdChange(dataStoreInPackage.getId(), dataStoreOnInstance.getId());
					importLog.logInfo(logger, "Skipped import of existing non-conflicting data store '%s'",
							dataStoreName);
				}

			} else { // Conflict
				if (conflict.getResolution() == PackageImportConflictResolution.CREATE_WITH_NEW_NAME) {
					// Renaming Data Store in project
					String newName = conflict.getPackagedObject().getName();

					originalDataStoreNames.put(newName, dataStoreName);

					info.getChangedDataStoreNames().put(dataStoreName, newName);
					importLog.logInfo(logger, "Renamed packaged data store '%s' to '%s'", dataStoreName, newName);
					// The rename is applied through the package service before the store is
					// queued, while the log and the changed-names map record old name to new name.
					packageService.changeDataStoreName(project, dataStoreInPackage, newName);

					XmlObjectContainer<XmlExportImportObject> container = new XmlObjectContainer<>();
					container.setObject(dataStoreInPackage);
					objects.add(container);

				} else if (conflict.getResolution() == PackageImportConflictResolution.SKIP_IMPORT) {
					// Using existing Data Store without import
					info.registerDataStoreIdChange(conflict.getPackagedObject().getId(),
							conflict.getExistingObject().getId());
					importLog.logInfo(logger, "Using existing data store '%s' instead of packaged one", dataStoreName);

				} else if (conflict.getResolution() == PackageImportConflictResolution.REPLACE_EXISTING) {
					// Updating Existing Data Store with package content
					importLog.logInfo(logger, "Replacing existing data store '%s' with packaged one:", dataStoreName);

					// One audit context serves the create, purge and append steps; its comment is
					// reset before each step so each action is recorded with its own description.
					DataStoreAuditContext auditContext = new DataStoreAuditContext(userName);

					// Create/update data store - includes schema definition
					ExternalDataStore dsToUpdate = createDataStoreService.createOrUpdateDataStore(dataStoreName,
							dataStoreInPackage.getColumnTypeMap(), dataStoreInPackage.getType(), auditContext);

					// == Purge all data == 

					auditContext.setComment(String.format("Purge content of '%s' datastore", dataStoreName));
					// Existing rows are removed before the packaged rows are appended, so the
					// store ends with only the package content rather than a mix of both.
					int deletedRecords = dataStoreService.purgeData(dataStoreName, auditContext);
					importLog.logInfo(logger, "  Data store '%s' content was purged (%d records)", dataStoreName,
							deletedRecords);

					// == Append new data ==
					auditContext.setComment(String.format("Add content to '%s' datastore", dataStoreName));
					// Rows are appended into the store returned by createOrUpdateDataStore;
					// originalDataStoreNames at this point holds only the renames made for stores
					// handled earlier in the loop.
					int insertedRecords = dataStoreContentProcessor.appendDataStoreContent(archiveFile,
							originalDataStoreNames, auditContext, dsToUpdate);
					importLog.logInfo(logger, "  Inserted %d records to data store '%s' from package", insertedRecords,
							dataStoreName);
					// As with SKIP_IMPORT, the packaged id is mapped to the existing store's id,
					// since no new store is queued for import here.
					info.registerDataStoreIdChange(conflict.getPackagedObject().getId(),
							conflict.getExistingObject().getId());
				}
			}
		}

		listWrapper.setObjects(objects);

		XmlImportInfo res;
		// The importer and the content upload run only when at least one store was queued;
		// otherwise the collected info is returned as is.
		if (!listWrapper.getObjects().isEmpty()) {
			// Set import information
			info.setImportMode(PackageImportMode.CREATE_NEW_ENTITIES);
			info.setUserName(userName);

			// The importer's result becomes the method result, while the imported objects are read
			// below from the status of info itself.
			res = importerService.importObjects(listWrapper, info, false);

			// Now importing data store content as well
			String comment = String.format("Package '%s' Import", project.getName());

			// A single audit context, commented with the project name, is shared by every content
			// upload in this loop.
			DataStoreAuditContext auditContext = new DataStoreAuditContext(userName, comment);

			// Only stores the importer recorded as imported in info's status get content, so a
			// queued store missing from that status gets no rows.
			List<XmlExportImportObject> importedObjects = info.getStatus().getImportedObjects(ExternalDataStore.class);
			for (XmlExportImportObject importedObject : importedObjects) {
				// The cast relies on the status listing only ExternalDataStore objects under that
				// class.
				ExternalDataStore importedDataStore = (ExternalDataStore) importedObject;
				ExternalDataStore dataStore = importedDataStore;
				importLog.logInfo(logger, "Uploading data store '%s' content", dataStore.getName());
				int insertedRecords = dataStoreContentProcessor.appendDataStoreContent(archiveFile, originalDataStoreNames,
						auditContext, dataStore);
				importLog.logInfo(logger, "Inserted %d records to data store '%s' from package", insertedRecords,
						dataStore.getName());
			}
		} else {
			// With nothing queued, the result carries just the id changes from skipped or replaced
			// stores; no rename can reach here, since each rename queues a store.
			res = info;
		}

		return res;
	}

}
