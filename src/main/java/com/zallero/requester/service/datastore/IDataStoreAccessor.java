/*
 * Declares table-level operations on external data stores. They cover creating, renaming,
 * archiving, updating and deleting tables, reading pages of rows through criteria, and inserting,
 * updating and deleting rows. They also run parameterised queries, either into Object arrays or
 * through a caller-supplied extractor, and write audit records. Most methods name the table by a
 * String id or table name rather than an ExternalDataStore. The accessor also exposes its
 * JdbcTemplate, its database properties and an isEnabled flag.
 */
package com.zallero.requester.service.datastore;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.ExternalDataStoreAuditAction;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.impl.DataStoreAccessor;
import com.zallero.requester.service.datastore.impl.DataStoreStructureUpdateConfigurations;
import com.dorsadex.utils.security.DatabaseProperties;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public interface IDataStoreAccessor {
    boolean isEnabled();

    void deleteDataStore(String oldTableName, String id, DataStoreAuditContext auditContext);

    JdbcTemplate getJdbcTemplateDS();

    /**
     * Offset and limit are boxed Integers and criteria filters the rows. The result type
     * DataStoreData is nested in the DataStoreAccessor implementation.
     */
    DataStoreAccessor.DataStoreData load(ExternalDataStore dataStore, Integer offset, Integer limit,
                       SimpleCriteriaBuilder criteria);

    /**
     * Takes an archive table name alongside the old and new names and returns a pair of strings.
     * createArchiveTable below produces a String that fits the archiveTableName parameter.
     */
    Pair<String, String> renameDataStore(final String oldTableName, final String newTableName,
                                         final String id, final String archiveTableName);

    void deleteRows(String tableName, List<String> ids, DataStoreAuditContext auditContext);

    /**
     * Names and values are parallel arrays, with each value matched to the column name at the same
     * index. The call returns a long.
     */
    long insertRow(ExternalDataStore dataStore, String[] names, Object[] values, DataStoreAuditContext auditContext);

    void updateRow(ExternalDataStore dataStore, Long id, String[] names, Object[] values,
                   DataStoreAuditContext auditContext);

    /**
     * One names array is shared by every row, while ids and values are separate lists.
     */
    void updateRows(ExternalDataStore dataStore, List<Long> ids, String[] names, List<Object[]> values,
                    DataStoreAuditContext auditContext);

    void createDataStore(ExternalDataStore dataStore, DataStoreAuditContext auditContext);

    /**
     * Besides the column names, this takes a map from String to Integer and a list of Object
     * arrays holding the rows to insert.
     */
    void insertData(ExternalDataStore dataStore, String[] columnNames, Map<String, Integer> rowMappings,
                    List<Object[]> values, DataStoreAuditContext auditContext);

    String getIdColumnName(String id);

    /**
     * Returns an int count, which matches the purgeCount parameter of the second createAuditRecord
     * overload.
     */
    int purgeData(String id, DataStoreAuditContext auditContext);

    int getRowCount(String id);

    /**
     * Same count as above, narrowed by the given criteria.
     */
    int getRowCount(String id, SimpleCriteriaBuilder criteria);

    List<Map<String, Object>> getColumnsValues(String id, String[] columnRangeQuestionNames);

    List<Map<String, Object>> getColumnsValues(String tableName, int startId, String[] columnRangeQuestionNames);

    /**
     * Parameters are passed as a name-to-value map. Each result row comes back as an Object array.
     */
    List<Object[]> query(ExternalDataStore dataStore, String sql, Map<String, Object> params);

    <T> List<T> queryCustomExtract(ExternalDataStore dataStore, String sql, Map<String, Object> params, ResultSetExtractor<List<T>> resultSetExtractor);

    void executeDataStoreStructureUpdate(DataStoreStructureUpdateConfigurations configurations,
                                         ExternalDataStore dataStore, DataStoreAuditContext auditContext);

    /**
     * Takes both the id and the old table name and returns an int.
     */
    int updateDataStore(String id, String oldTableName, DataStoreAuditContext auditContext);

    List<Map<String, String>> findDataByFragment(String questionName, String oldName, String newName);

    DatabaseProperties getDataStoreProperties();

    String createArchiveTable(String tableName);

    void createDataStoreAuditTable();

    void createAuditRecord(String id, ExternalDataStoreAuditAction action, DataStoreAuditContext auditContext);

    /**
     * Same as the overload above, plus a purge count to record.
     */
    void createAuditRecord(String id, ExternalDataStoreAuditAction action, int purgeCount, DataStoreAuditContext auditContext);

    Long getMinIdRecord(final String tableName);

    List<String> getColumnValues(final String oldTableName, final String columnName);
}
