/*
 * Declares operations that create or update external data stores and add columns to existing ones,
 * plus a raw query runner. Columns are given either as plain entry names or as a
 * name-to-column-type map, with or without a description. A training variant builds a store from
 * evaluation scores instead. Every create, update and add-columns method takes a
 * DataStoreAuditContext; executeQuery does not.
 */
package com.zallero.requester.service.datastore;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICreateDataStoreService {

    ExternalDataStore createOrUpdateDataStore(String tableName, String description, List<String> entryNames,
                                              ExternalDataStoreType externalDataStoreType, DataStoreAuditContext auditContext);

    /**
     * Same as the overload above, but without a description.
     */
    ExternalDataStore createOrUpdateDataStore(String tableName, List<String> entryNames,
                                              ExternalDataStoreType externalDataStoreType, DataStoreAuditContext auditContext);

    ExternalDataStore createOrUpdateDataStore(String tableName, String description, Map<String, DataStoreColumnType> columnTypes,
                                              ExternalDataStoreType externalDataStoreType, DataStoreAuditContext auditContext);

    /**
     * Typed-column counterpart of the overload above, without a description.
     */
    ExternalDataStore createOrUpdateDataStore(String tableName, Map<String, DataStoreColumnType> entryTypes,
                                              ExternalDataStoreType externalDataStoreType, DataStoreAuditContext auditContext);

    ExternalDataStore createOrUpdateTrainingDataStore(String tableName, final String description,
                                                      final Map<String, String> evaluationScores, DataStoreAuditContext auditContext);

    /**
     * Takes a finished query string with no parameter map, so any values must already be inside
     * the string.
     */
    void executeQuery(String query);

    void addColumns(final Long dataStoreId, final Set<String> newColumnNames,
                    final DataStoreAuditContext auditContext);

    /**
     * Typed counterpart of the name-set overload above, taking a name-to-column-type map instead
     * of bare names.
     */
    void addColumns(Long id, Map<String, DataStoreColumnType> columnTypes,
                    DataStoreAuditContext auditContext);
}
