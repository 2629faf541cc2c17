/*
 * Compares each data store packaged in a project with a stored data store of the same name, and
 * reports a conflict when their row counts or column sets differ. Packaged row counts come from
 * the caller's map, keyed by store name. Stored row counts and columns come from the data store
 * service. Each conflict is proposed with SKIP_IMPORT as its resolution. A null project or map
 * yields an empty set, as does a project whose stores all have no stored counterpart or match it.
 */
package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.project.ProjectDataStore;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.project.IDataStoreConflictService;
import com.zallero.requester.service.project.dto.DataStoreConflict;
import com.zallero.requester.service.project.dto.DataStoreStructureInfo;
import com.zallero.requester.service.project.dto.PackageImportConflictResolution;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreConflictService implements IDataStoreConflictService {

	@Autowired
	private IExternalDataStoreService dataStoreService;

	@Override
	public Set<DataStoreConflict> getDataStoreConflicts(Project project, Map<String, Integer> dataStoresRowCount) {
		Set<DataStoreConflict> dataStoreConflicts = new HashSet<>();
		if (project != null && dataStoresRowCount != null) {
			for (ProjectDataStore pds : project.getProjectDataStores()) {
				ExternalDataStore packagedDataStore = pds.getDataStore();
				// A packaged store with no stored counterpart of the same name produces no
				// conflict.
				ExternalDataStore existingDataStore = dataStoreService.getByName(packagedDataStore.getName(), "columns");
				if (existingDataStore != null) {
					// Auto-unboxing: if the map has no entry for this name, this line throws
					// NullPointerException.
					int packagedDsRowCount = dataStoresRowCount.get(packagedDataStore.getName());
					int existingDsRowCount = dataStoreService.getRowCount(existingDataStore.getName());
					List<String> packagedDsColumnNames = packagedDataStore.getColumnNames();
					List<String> existingDsColumnNames = existingDataStore.getColumnNames();
					// subtract keeps the elements of the first list that are not matched in the
					// second. Example: existing [id, name, age] and packaged [id, name, city] give
					// missed [age] and added [city].
					List<String> missedColumnNames = (List<String>) CollectionUtils.subtract(existingDsColumnNames,
							packagedDsColumnNames);
					List<String> addedColumnNames = (List<String>) CollectionUtils.subtract(packagedDsColumnNames,
							existingDsColumnNames);
					// Column order is not compared, so the same names in another order with equal
					// row counts are not a conflict.
					boolean diffRecordCount = packagedDsRowCount != existingDsRowCount;
					boolean diffColumns = !addedColumnNames.isEmpty() || !missedColumnNames.isEmpty();

					if (diffRecordCount || diffColumns) {

						DataStoreStructureInfo packagedDsStructureInfo =
								new DataStoreStructureInfo(packagedDataStore.getId(), packagedDsRowCount, packagedDataStore.getName(), packagedDsColumnNames);
						DataStoreStructureInfo existingDsStructureInfo = new DataStoreStructureInfo(existingDataStore.getId(), existingDsRowCount, existingDataStore.getName(), existingDsColumnNames);
						// Existing info goes first and packaged info second, and each conflict
						// starts with SKIP_IMPORT as its resolution.
						DataStoreConflict conflict =
								new DataStoreConflict(existingDsStructureInfo, packagedDsStructureInfo, missedColumnNames,
										addedColumnNames, PackageImportConflictResolution.SKIP_IMPORT);
						dataStoreConflicts.add(conflict);
					}
				}
			}
		}
		return dataStoreConflicts;
	}

}
