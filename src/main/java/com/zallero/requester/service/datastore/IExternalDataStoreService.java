/*
 * Declares the service-level API for external data stores on top of the generic IBaseService for
 * ExternalDataStore with Long keys. It fetches stores by id or name with optional association
 * paths, and creates, updates, copies, alters and deletes them with an audit context. It reads,
 * inserts, appends, updates and purges rows, where insert and update take values and type names as
 * parallel String arrays. It also answers queries and produces statistics, configuration values,
 * store names and column names. Several methods identify a store by table name rather than by the
 * entity.
 */
package com.zallero.requester.service.datastore;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.convert.IDataStoreValueConverter;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;
import com.zallero.requester.service.datastore.impl.DataStoreAccessor;
import com.zallero.requester.service.datastore.impl.DataStoreStructureUpdateConfigurations;
import com.zallero.requester.service.datastore.impl.ExternalDataStoreService;
import com.google.common.collect.SetMultimap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IExternalDataStoreService extends IBaseService<ExternalDataStore, Long> {

    /**
     * The paths varargs name associations to load along with the store.
     */
    ExternalDataStore getById(Long id, String... paths);

    ExternalDataStore getByName(String name, String... paths);

    String getIdColumnName(String tableName);

    DataStoreAccessor.DataStoreData load(ExternalDataStore dataStore, Integer offset, Integer limit,
                                         SimpleCriteriaBuilder criteria);

    /**
     * Loads a single record by its long id and returns it as a column-to-value map.
     */
    Map<String, Object> loadByRecorId(ExternalDataStore dataStore, long recordId);

    /**
     * Takes the id of the folder the new store is placed in.
     */
    ExternalDataStore createDataStore(ExternalDataStore dataStore, Long folderId, DataStoreAuditContext auditContext);

    /**
     * Takes the store's name before the update alongside the updated entity.
     */
    ExternalDataStore updateDataStore(ExternalDataStore dataStore, String nameBeforeUpdate,
                                      DataStoreAuditContext auditContext);

    /**
     * Copies a store by table name and may throw SQLException.
     */
    ExternalDataStore copyDataStore(String originalTableName, String copyTableName, DataStoreAuditContext auditContext)
            throws SQLException;

    void deleteRows(String tableName, List<String> recordIds, DataStoreAuditContext auditContext);

    /**
     * Unlike the accessor's insertRow, values arrive as Strings together with a parallel array of
     * type names.
     */
    long insertRow(ExternalDataStore dataStore, String[] names, String[] values, String[] types,
                   DataStoreAuditContext auditContext);

    void updateRow(ExternalDataStore dataStore, Long recordId, String[] names, String[] values, String[] types,
                   DataStoreAuditContext auditContext);

    /**
     * Appends rows using a map from data names to Integer column indexes. The overload below omits
     * that map.
     */
    void appendData(ExternalDataStore dataStore, String[] desiredDataColumnNames,
                    Map<String, Integer> dataName2desiredDataColumns, List<Object[]> values, DataStoreAuditContext auditContext);

    void appendData(ExternalDataStore dataStore, String[] desiredDataColumnNames,
                    List<Object[]> values, DataStoreAuditContext auditContext);

    int purgeData(String tableName, DataStoreAuditContext auditContext);

    int getRowCount(String tableName);

    int getRowCount(String tableName, SimpleCriteriaBuilder criteria);

    /**
     * Returns the value converter for a given column type.
     */
    IDataStoreValueConverter getConverter(DataStoreColumnType entryType);

    List<Map<String, String>> getColumnValues(ExternalDataStore ds, String... columnNames);

    /**
     * Redeclares the base findAll, whose varargs name the associations to include.
     */
    @Override
    List<ExternalDataStore> findAll(String... includeAssociations);

    List<Object[]> query(String tableName, final String sql);

    List<Object[]> query(final String tableName, final String sql, Map<String, Object> params);

    /**
     * Applies one structure-update configuration across a list of related stores for the given
     * column names.
     */
    void alterTable(List<ExternalDataStore> relatedDataStores,
                    DataStoreStructureUpdateConfigurations configurations,
                    List<String> updateColumnNames, DataStoreAuditContext auditContext);

    List<ExternalDataStore> getDataStoresByFieldScheme(FieldSchema fieldSchema);

    /**
     * Takes a list of sample names and reports the outcome as a boolean.
     */
    boolean delete(ExternalDataStore cacheDS, List<String> usedSamples, DataStoreAuditContext auditContext);

    long insertDataStoreRecord(String tableName, String[] names, String[] values, DataStoreAuditContext auditContext);

    Long findDataStoreIdByName(String dataStoreName);

    Map<Long, String> findByType(ExternalDataStoreType externalDataStoreType);

    /**
     * The StatisticsTableCell type is nested in the ExternalDataStoreService implementation.
     */
    List<ExternalDataStoreService.StatisticsTableCell> getDataStoreStatistics(String id, List<String> columnNames);

    /**
     * Same as the method above, but also takes an Answer used for classification.
     */
    List<ExternalDataStoreService.StatisticsTableCell> getClassificationStatistics(String id, List<String> columnNames,
                                                                                   Answer makePredictionAnswer);

    /**
     * Renames the table from its old name to a new one and returns an int.
     */
    int updateDataStoreTable(final String oldTableName, final String newName,
                             DataStoreAuditContext auditContext);

    List<ExternalDataStore> findDataStoresWithoutArchive();

    /**
     * String-valued counterpart of the accessor's updateRows, with the names array shared across
     * all rows.
     */
    void updateRows(ExternalDataStore dataStore, List<Long> ids, String[] names, List<String[]> values,
                    DataStoreAuditContext auditContext);

    List<String> findAllDataStoreNames();

    /**
     * Takes sets of store ids and column names and returns a map keyed by String whose values map
     * Long keys to String values.
     */
    Map<String, Map<Long, String>> loadValuesFromConfigurationDataStores(final Set<Long> configurationDataStoreIds,
                                                                         final Set<String> columnsToLoad);

    /**
     * Batch form of loadRecordIdForConfigurationDataStore below, returning a map from Long to
     * Long.
     */
    Map<Long, Long> loadRecordIdsForConfigurationDataStores(Collection<Long> ids);

    Long loadRecordIdForConfigurationDataStore(Long id);

    /**
     * The parameter is an ExternalDataStoreType even though it is named external_rule. The result
     * maps each Long key to a set of column names.
     */
    SetMultimap<Long, String> loadDataStoreColumnNames(ExternalDataStoreType external_rule);

    /**
     * Takes the table id, a set of column names and the old table name.
     */
    void removeDataStoreColumns(final String id, final Set<String> newColumns, final String oldTableName);

    /**
     * Builds a store from the file request described by ExternalDataStoreContextDTO and may throw
     * any Exception.
     */
    ExternalDataStore createDataStoreFromFile(ExternalDataStoreContextDTO request) throws Exception;
}
