package com.zallero.dorsadex.repository.datastore;

import com.google.common.collect.SetMultimap;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.ExternalDataStoreType;

import java.util.List;
import java.util.Map;

public interface IExternalDataStoreRepository extends IGenericRepository<ExternalDataStore, Long> {

    /**
     * The data stores that use the schema, in id order. fieldSchema must not be null, because its
     * id is read.
     */
    List<ExternalDataStore> getDataStoresByFieldScheme(FieldSchema fieldSchema);

    /**
     * Ids of the non-deleted campaigns whose configuration uses the data store.
     */
    List<Long> findConfigurationUsages(Long dataStoreId);

    /**
     * The id of the data store with the name, or null.
     */
    Long findDataStoreIdByName(String dataStoreName);

    /**
     * Name by id of the data stores of the type.
     */
    Map<Long, String> findByType(ExternalDataStoreType type);

    /**
     * The data stores that have no archive table.
     */
    List<ExternalDataStore> findDataStoresWithoutArchive();

    /**
     * Every data store name in name order. Duplicate names are not collapsed.
     */
    List<String> findAllDataStoreNames();

    /**
     * Column names by data store id of the data stores of the type.
     */
    SetMultimap<Long, String> loadDataStoreColumnNames(ExternalDataStoreType type);
}
