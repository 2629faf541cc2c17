package com.zallero.requester.service.project;

import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.DataStoreUsage;

import java.util.Map;
import java.util.Set;

/**
 * Collects usages of data store in different project's entities.
 *
 */
public interface IDataStoreUsageService {

    /**
     * Finds usages of data stores in project.
     */
    Set<DataStoreUsage> findUsedDataStores(Long projectId);

    /**
     * Works on a project read from a package rather than on the database, so usages may only have
     * names and not ids.
     */
    Set<DataStoreUsage> findUsedDataStoresInDeserializedProject(Project packageImportProject);

    /**
     * Resolves data store usages using existing database model.
     */
    Set<DataStoreUsage> resolveDataStoreUsingService(Set<DataStoreUsage> dataStoreUsages);

    /**
     * Resolves data store usages using deserialized project model.
     */
    Set<DataStoreUsage> resolveDataStoreUsingDeserializedProject(Set<DataStoreUsage> dataStoreUsages,
            Project packageImportProject);
    
    /**
     * Replaces data store name inside the source.
     */
    String changeDataStoreName(final String source, final String oldName, final String newName);

    /**
     * Indexes data store usages.
     *
     * @param dataStoreUsages data store usages to index.
     * @return map between data store name and the set of it's usages.
     */
    Map<String, Set<DataStoreUsage>> indexDataStoreUsagesByName(Set<DataStoreUsage> dataStoreUsages);

}
