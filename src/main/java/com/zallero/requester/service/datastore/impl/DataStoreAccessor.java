/*
 * Manages user-defined data store tables in a PostgreSQL database through one JDBC template:
 * creating, renaming, soft-deleting and restructuring tables, and reading, inserting, updating and
 * deleting their rows. Each data store name is turned into a table name and an id column name by
 * DataStoreUtils, and the SQL is built from the format templates held as constants. Each data
 * store gets an archive table plus a BEFORE DELETE trigger that copies every deleted row into it,
 * and renaming a store moves that trigger to the new archive table. Most writing operations end by
 * adding a row to the data_store_audit table when auditing is enabled.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreAuditAction;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.utils.NativeSqlQueryBuilder;
import com.zallero.utils.UUIDUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Uninterruptibles;
import com.dorsadex.service.properties.WFDataStoreProperties;
import com.dorsadex.utils.datastore.DataStoreUtils;
import com.dorsadex.utils.security.DatabaseProperties;
import com.dorsadex.utils.string.CharacterUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataStoreAccessor implements IDataStoreAccessor {

    /**
     * Marker a caller may put in a query in place of the table; updateDataStore swaps it for the
     * real table name, and queryCustomExtract lowercases it before its own placeholder
     * replacement.
     */
    public static final String TABLE_NAME_PLACEHOLDER = "@This";

    private static final Logger logger = LoggerFactory.getLogger(DataStoreAccessor.class);

    /**
     * Expected size of each map built by findDataByFragment, which holds exactly the value and
     * label keys.
     */
    private static final int ATTR_SIZE = 2;

    private static final String ATTR_VALUE = "value";

    private static final String ATTR_LABEL = "label";

    /**
     * Arguments in order: table name, id column name, then the column list from
     * generateColumnDefinition, which starts with its own comma so an empty list leaves only the
     * SERIAL id column.
     */
    private static final String CREATE_TABLE =
        "CREATE TABLE %s (\n"
            + "%s"
            + "  SERIAL NOT NULL PRIMARY KEY"
            + "%s);";

    /**
     * Rows sent per JDBC batch by insertData.
     */
    private static final int DEFAULT_BATCH_SIZE = 500;

    private static final String DELETE_ALL_ROWS = "DELETE FROM %s";

    private static final String DELETE_ROWS = "DELETE FROM %s WHERE %s IN (%s)";

    /**
     * JDBC positions of the id and name columns returned by SELECT_BY_FRAGMENT_QUERY.
     */
    private static final int IDX_VALUE = 1;

    private static final int IDX_LABEL = 2;

    /**
     * RETURNING makes the INSERT yield the generated id, which insertRow reads as a single Long.
     */
    private static final String INSERT_ROW =
        "INSERT INTO %s (%s) VALUES (%s) "
            + " RETURNING %s";

    private static final String INSERT_VALUES =
        "INSERT INTO %s (%s) VALUES (%s)";

    private static final String SELECT_COLUMN_VALUES =
        "SELECT %s FROM %s";

    private static final String SELECT_ORDERED_COLUMN_VALUES =
        "SELECT %s FROM %s ORDER BY %s";

    /**
     * The ORDER BY on the id column makes the LIMIT pick the lowest ids rather than an arbitrary
     * set of rows.
     */
    private static final String SELECT_LIMITED_RECORD_COLUMN_VALUES =
        "SELECT %s FROM %s ORDER BY %s LIMIT %d";

    private static final String SELECT_ROW_COUNT = "SELECT COUNT(*) FROM %s";

    /**
     * The name column is matched with the PostgreSQL regular-expression operator, and the limit
     * arrives as a string bound parameter and is cast to BIGINT.
     */
    private static final String SELECT_BY_FRAGMENT_QUERY =
        "SELECT DISTINCT id, name FROM %s WHERE name ~ ? ORDER BY id LIMIT CAST(? AS BIGINT);";

    /**
     * Index of the first column after the id when the id is taken to be the first column of a
     * result.
     */
    private static final int SKIP_ID_COLUMN = 1;

    /**
     * JDBC columns and parameters are numbered from 1, so a zero-based loop index adds this
     * offset.
     */
    private static final int START_INDEX_OFFSET = 1;

    /**
     * Positional arguments: 1 old table, 2 new table, 3 old id column, 4 new id column; the second
     * statement uses the new table name because the first has already renamed it.
     */
    private static final String TABLE_RENAME =
        "ALTER TABLE %1$s RENAME TO %2$s;"
            + " ALTER TABLE %2$s RENAME COLUMN %3$s TO %4$s;";

    private static final char VALUE_SEPARATOR = ',';

    /**
     * The archive copies the source table's defaults, constraints and indexes, so the live table
     * must exist before this runs.
     */
    private static final String ARCHIVE_TABLE_CREATION_TEMPLATE =
        "CREATE TABLE IF NOT EXISTS %s (LIKE %s INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES);";

    /**
     * Executed as-is, never through String.format, so the %s inside is left for the PL/pgSQL
     * format() call, which receives the archive table name from the trigger's first argument and
     * inserts the deleted row (OLD) into it.
     */
    private static final String ARCHIVE_TRIGGER_FUNCTION_TEMPLATE =
        "CREATE OR REPLACE FUNCTION archiveDeletedRecords() RETURNS trigger AS $$ DECLARE archiveTableName varchar(255); "
            +
            "BEGIN archiveTableName := TG_ARGV[0]; EXECUTE format('INSERT INTO \"%s\" VALUES(($1).*);', archiveTableName) USING OLD; "
            + "RETURN OLD; END; $$ LANGUAGE plpgsql;";

    /**
     * Dropping first lets the trigger be recreated when the archive table changes, since CREATE
     * TRIGGER fails if one of that name already exists on the table.
     */
    private static final String ARCHIVE_TRIGGER_DROP_TEMPLATE =
        "DROP TRIGGER IF EXISTS archiveDeletedRecords ON %s;";

    private static final String ARCHIVE_TRIGGER_TEMPLATE =
        "CREATE TRIGGER archiveDeletedRecords BEFORE DELETE ON %s FOR EACH ROW EXECUTE PROCEDURE archiveDeletedRecords(%s);";

    /**
     * Looks the name up in pg_class across all schemas, so any relation of that name counts as
     * existing; the argument must already be a quoted SQL literal.
     */
    private static final String TABLE_CHECK_QUERY_TEMPLATE =
        "SELECT EXISTS (SELECT 1 FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace WHERE c.relname = %s);";

    /**
     * May be null, in which case isEnabled reports false and some operations do nothing.
     */
    private final JdbcTemplate jdbcTemplateDS;

    private final DatabaseProperties databaseProperties;

    private final WFDataStoreProperties wfDataStoreProperties;

    @Autowired
    public DataStoreAccessor(@Qualifier("jdbcTemplateDS") final JdbcTemplate jdbcTemplateDS,
        final DatabaseProperties databaseProperties,
        final WFDataStoreProperties wfDataStoreProperties) {
        this.jdbcTemplateDS = jdbcTemplateDS;
        this.databaseProperties = databaseProperties;
        this.wfDataStoreProperties = wfDataStoreProperties;
    }

    @Override
    public boolean isEnabled() {
        // The accessor counts as enabled only when a data store template was injected.
        return jdbcTemplateDS != null;
    }

    @Override
    public void deleteDataStore(String dataStoreName, String archiveTableName,
        DataStoreAuditContext auditContext) {
        if (isEnabled()) {
            String newName = DataStoreUtils.getNameForSoftDelete(dataStoreName);
            // The loop ends only once a generated name is not an existing relation; between tries
            // it waits one second, ignoring interrupts, before asking for a new name.
            while (checkTableExists(newName)) {
                Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.SECONDS);
                newName = DataStoreUtils.getNameForSoftDelete(dataStoreName);
            }

            String userName = auditContext.getUserName();
            // This writes its own MODIFY_DATASTORE audit record, so a delete produces two records,
            // the DELETE_DATASTORE one below included.
            renameDataStore(dataStoreName, newName, archiveTableName, userName);
            logger.info("User '{}' deleted data store '{}'", userName, dataStoreName);
            String comment = "Table was renamed to " + newName;
            createAuditRecord(dataStoreName, ExternalDataStoreAuditAction.DELETE_DATASTORE, 1,
                userName, new Date(), comment);
        }
    }

    @Override
    public JdbcTemplate getJdbcTemplateDS() {
        return jdbcTemplateDS;
    }

    @Override
    public DataStoreData load(ExternalDataStore dataStore, final Integer first,
        final Integer count,
        final SimpleCriteriaBuilder criteria) {
        final String name = dataStore.getName();
        String idColumnName = DataStoreUtils.getIdColumnName(name, false);
        final String COMMA_SEPARATOR = ", ";
        // Without eager attributes every column is selected; with them the id column is put first,
        // and each attribute is wrapped in double quotes, so ["a","b"] becomes "<id>", "a", "b".
        String columnNames = CollectionUtils.isEmpty(criteria.getEagerSelectAttributes()) ? "*" :
            escapeValue(idColumnName) + COMMA_SEPARATOR + Joiner.on(COMMA_SEPARATOR).join(
                Collections2.transform(criteria.getEagerSelectAttributes(), new Function<String, String>() {
                    @Override
                    public String apply(String attribute) {
                        if (!StringUtils.isEmpty(attribute)) {
                            return escapeValue(attribute);
                        }
                        return "";
                    }
                }));
        // The lambda below needs an effectively final copy for comparing column names.
        final String idColumnNameLoad = idColumnName;
        // Ordering by id ascending is added to the caller's criteria object itself, so paging
        // stays stable; the criteria is changed for the caller too.
        criteria
            .addOrder(SimpleCriteriaBuilder.Expression.forName(getIdColumnName(name))
                .setOrder(SimpleCriteriaBuilder.Order.ASCENDING));

        final NativeSqlQueryBuilder nativeSqlQueryBuilder = NativeSqlQueryBuilder
            .createExtInstance(
                getColumnsValuesScript(DataStoreUtils.getDataStoreTableName(name), columnNames),
                null,
                false)
            .addWhereCriteria(criteria);
        // Paging applies only when both values are given; with either null every matching row is
        // returned.
        if ((first != null) && (count != null)) {
            nativeSqlQueryBuilder.setStartAndLimit(first, count);
        }
        final Map<String, Object> params = new HashMap<>();
        try {
            // buildSql fills params as it writes the named parameters, and Java evaluates it
            // before the MapSqlParameterSource is built, so the source already holds every value.
            return new NamedParameterJdbcTemplate(jdbcTemplateDS)
                .query(nativeSqlQueryBuilder.buildSql(params), new MapSqlParameterSource(params),
                    (ResultSetExtractor<DataStoreData>) rs -> {
                        ResultSetMetaData metaData = rs.getMetaData();
                        int columnCount = metaData.getColumnCount();
                        final String[] headers = new String[columnCount];
                        for (int column = 0; column < columnCount; column++) {
                            String columnName = metaData.getColumnName(column + START_INDEX_OFFSET);
                            // The id column's header becomes an empty string, so rows keep its
                            // value but it carries no column name.
                            if (columnName.equals(idColumnNameLoad)) {
                                headers[column] = "";
                            } else {
                                headers[column] = columnName;
                            }
                        }
                        List<Object[]> rows = getObjectsFromResultSet(dataStore, rs, columnCount,
                            headers);
                        return new DataStoreData(rows, headers);
                    });
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public Pair<String, String> renameDataStore(String fromName, String toName,
        String archiveTableName, String userName) {
        final String fromTableName = DataStoreUtils.getDataStoreTableName(fromName);
        final String toTableName = DataStoreUtils.getDataStoreTableName(toName);
        // Renames the table and its id column in one execute, so the id column keeps following the
        // data store name.
        jdbcTemplateDS.execute(
            getRenameTableScript(fromTableName, toTableName, getIdColumnName(fromName),
                getIdColumnName(toName)));
        String comment = "Data store was renamed to " + toName;
        String newArchiveTableName = null;
        if (archiveTableName != null) {
            // The given name is escaped before reuse in SQL; renameArchiveTable returns the
            // unescaped form used in the comment and the result.
            archiveTableName = DataStoreUtils.escapeValue(archiveTableName);
            newArchiveTableName = renameArchiveTable(fromName, toName, archiveTableName);
            comment += "; archive table renamed to " + newArchiveTableName;
        }
        createAuditRecord(fromName, ExternalDataStoreAuditAction.MODIFY_DATASTORE, 1, userName,
            new Date(), comment);
        return Pair.of(toTableName, newArchiveTableName);
    }

    @Override
    public void deleteRows(String dataStoreName, List<String> selectedRowIds,
        DataStoreAuditContext auditContext) {
        String idPlaceholders = StringUtils.repeat("CAST(? AS BIGINT)", String.valueOf(VALUE_SEPARATOR),
            selectedRowIds.size());
        String tableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        // The archive trigger runs before each of these deletes, so every removed row is copied
        // into the archive table.
        jdbcTemplateDS
            .update(getDeleteRecordsScript(tableName, getIdColumnName(dataStoreName), idPlaceholders),
                selectedRowIds.toArray());
        createAuditRecord(dataStoreName, ExternalDataStoreAuditAction.DELETE_ROW, selectedRowIds.size(), auditContext);
    }

    @Override
    public long insertRow(ExternalDataStore dataStore, String[] headers, Object[] values,
        DataStoreAuditContext auditContext) {
        String insertScript = getInsertRowScript(dataStore, headers, values);
        int[] columnTypes = getColumnTypes(dataStore, headers);
        // The statement ends in RETURNING the id column, so the single result is the generated id
        // of the new row.
        long id = jdbcTemplateDS.queryForObject(insertScript, values, columnTypes, Long.class);
        createAuditRecord(dataStore.getName(), ExternalDataStoreAuditAction.INSERT_ROW, auditContext);
        return id;
    }

    @Override
    public void updateRow(ExternalDataStore dataStore, Long id, String[] headers, Object[] values,
        DataStoreAuditContext auditContext) {
        jdbcTemplateDS
            .execute(getUpdateRowScript(dataStore, id, headers), (PreparedStatementCallback<Boolean>) ps -> {
                for (int i = 0; i < values.length; i++) {
                    // The column's declared type decides how each value is bound; see setValue.
                    setValue(ps, i + 1, values[i], dataStore.getColumnByName(headers[i]));
                }
                return ps.execute();
            });
        createAuditRecord(dataStore.getName(), ExternalDataStoreAuditAction.MODIFY_ROW, auditContext);
    }

    @Override
    public void updateRows(final ExternalDataStore dataStore, final List<Long> ids,
        final String[] headers, final List<Object[]> values, final DataStoreAuditContext auditContext) {
        // "?" is written into the WHERE clause in place of an id, making the id the last
        // parameter, number headers.length + 1.
        final String sql = getUpdateRowScript(dataStore, "?", headers);
        jdbcTemplateDS.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                final Object[] rowValues = values.get(i);
                for (int j = 0; j < rowValues.length; j++) {
                    setValue(ps, j + 1, rowValues[j], dataStore.getColumnByName(headers[j]));
                }
                final Long rowId = ids.get(i);
                // With two headers, values go to parameters 1 and 2 and the id goes to parameter
                // 3.
                ps.setLong(1 + rowValues.length, rowId);
            }

            @Override
            public int getBatchSize() {
                return ids.size();
            }
        });
        // Appends the updated column names to the context's comment before the audit record is
        // written, so the caller's context keeps the longer comment afterwards.
        updateAuditComment(headers, auditContext);
        createAuditRecord(dataStore.getName(), ExternalDataStoreAuditAction.MODIFY_ROW, ids.size(), auditContext);
    }

    @Override
    public void createDataStore(ExternalDataStore dataStore, DataStoreAuditContext auditContext) {
        if (isEnabled()) {
            jdbcTemplateDS.execute(getCreateTableScript(dataStore));
            String archiveTableName = createArchiveTable(dataStore.getName());
            String comment = "Archive table name : " + archiveTableName;
            if (auditContext.getComment() != null) {
                comment = auditContext.getComment() + ";" + comment;
            }
            // The archive table name is added to the caller's context comment, after any existing
            // comment and a semicolon, so the audit record carries it.
            auditContext.setComment(comment);
            createAuditRecord(dataStore.getName(), ExternalDataStoreAuditAction.CREATE_DATASTORE, auditContext);
            // The archive table name and a fresh UUID are set on the passed entity only after the
            // SQL has run; storing the entity is left to the caller.
            dataStore.setArchiveTableName(archiveTableName);
            dataStore.setUuid(UUIDUtils.generateUUID());
        }
    }

    @Override
    public void insertData(final ExternalDataStore dataStore, final String[] headers,
        final Map<String, Integer> valuesMapping, final List<Object[]> values, final DataStoreAuditContext auditContext) {
        final Map<String, ExternalDataStoreColumn> columnsMap = getColumnsMap(dataStore);
        // Rows go in slices of DEFAULT_BATCH_SIZE: 1203 rows give the slices [0,500), [500,1000)
        // and [1000,1203), each a separate batchUpdate.
        for (int curRow = 0; curRow < values.size(); curRow += DEFAULT_BATCH_SIZE) {
            final List<Object[]> batchList = values
                .subList(curRow, (curRow + DEFAULT_BATCH_SIZE) > values.size() ?
                    values.size() :
                    (curRow + DEFAULT_BATCH_SIZE));
            jdbcTemplateDS
                .batchUpdate(getInsertValuesScript(dataStore, headers), new BatchPreparedStatementSetter() {
                    // Looks a value up by header through the mapping rather than by position, so
                    // rows may hold their values in any order or carry extra fields.
                    private Object getValue(Object[] row, String columnName,
                        Map<String, Integer> valuesMapping) {
                        Integer index = valuesMapping.get(columnName);
                        if (index == null) {
                            return null;
                        }
                        return row[index];
                    }

                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        Object[] row = batchList.get(i);
                        for (int columnIndex = 0; columnIndex < headers.length; columnIndex++) {
                            String columnName = headers[columnIndex];
                            Object value = getValue(row, columnName, valuesMapping);
                            // Columns are found through a map built once above instead of a search
                            // per value; a header with no matching column gets a null column and
                            // is bound as a string.
                            ExternalDataStoreColumn column = columnsMap.get(columnName);
                            setValue(ps, columnIndex + START_INDEX_OFFSET, value, column);
                        }
                    }

                    @Override
                    public int getBatchSize() {
                        return batchList.size();
                    }
                });
        }
        // One audit record covers all batches and counts every input row.
        createAuditRecord(dataStore.getName(), ExternalDataStoreAuditAction.INSERT_ROW, values.size(), auditContext);
    }

    @Override
    public String getIdColumnName(String dataStoreName) {
        // The true flag gives the form of the id column name used in generated SQL; load uses the
        // false form for quoting and matching result headers.
        return DataStoreUtils.getIdColumnName(dataStoreName, true);
    }

    @Override
    public int purgeData(String dataStoreName, DataStoreAuditContext auditContext) {
        int deletedRows = jdbcTemplateDS.update(getDeleteAllRowsScript(dataStoreName));
        createAuditRecord(dataStoreName, ExternalDataStoreAuditAction.DELETE_ROW, deletedRows, auditContext);
        return deletedRows;
    }

    @Override
    public int getRowCount(String dataStoreName) {
        return jdbcTemplateDS.queryForObject(getRowCountScript(dataStoreName), Integer.class);
    }

    @Override
    public int getRowCount(final String name, final SimpleCriteriaBuilder criteria) {
        NativeSqlQueryBuilder queryBuilder = NativeSqlQueryBuilder
            .createExtInstance(getRowCountScript(name), null, true).addWhereCriteria(criteria);
        final Map<String, Object> params = new HashMap<>();
        return new NamedParameterJdbcTemplate(jdbcTemplateDS)
            .queryForObject(queryBuilder.buildSql(params), params, Integer.class);
    }

    @Override
    public List<Map<String, Object>> getColumnsValues(String dataStoreName, String[] columnsNames) {
        // A record limit of 0 means no limit, so every row is returned, ordered by id.
        return getColumnsValues(dataStoreName, 0, columnsNames);
    }

    @Override
    public List<Map<String, Object>> getColumnsValues(String dataStoreName, int recordLimit,
        String[] columnsNames) {
        // No columns gives an empty list without touching the database.
        if (columnsNames.length == 0) {
            return new ArrayList<>();
        }
        String joinedColumns = CharacterUtils
            .escapeStringParamsForPostgresSql(Arrays.asList(columnsNames));
        String sql;
        // Any limit above zero selects the first recordLimit rows by id; zero or less returns all
        // rows, still ordered by id.
        if (recordLimit > 0) {
            sql = getLimitedRecordColumnsValuesScript(dataStoreName, joinedColumns, recordLimit);
        } else {
            sql = getColumnsValuesScript(dataStoreName, joinedColumns, true);
        }
        // Each map holds one row keyed by column name.
        return jdbcTemplateDS.queryForList(sql);
    }

    @Override
    public List<Object[]> query(final ExternalDataStore dataStore, String query, final Map<String, Object> parameters) {
        // Rows are built by the two-argument getObjectsFromResultSet, which treats the first
        // selected column as the id and gives it a blank header.
        return queryCustomExtract(dataStore, query, parameters, (ResultSetExtractor<List<Object[]>>) rs -> getObjectsFromResultSet(dataStore, rs));
    }

    @Override
    public <T> List<T> queryCustomExtract(ExternalDataStore dataStore, String query, Map<String, Object> parameters,
            ResultSetExtractor<List<T>> customExtractor) {
        String sqlQuery;
        if (dataStore != null) {
            // The marker is first rewritten to "@this", the form passed on to
            // replaceQueryPlaceholders.
            query = query.replace(TABLE_NAME_PLACEHOLDER, "@this");
            sqlQuery = com.zallero.crowdcontrol.webharvest.plugin.datastore.util.DataStoreUtils
                .replaceQueryPlaceholders(query, dataStore.getName());
        } else {
            sqlQuery = query;
            logger.debug("Executing query without data store name");
        }

        // Without parameters the plain template runs the query; with any, it runs through a
        // NamedParameterJdbcTemplate so named parameters in the text are bound from the map.
        if (MapUtils.isEmpty(parameters)) {
            return getJdbcTemplateDS().query(sqlQuery, customExtractor);
        } else {
            NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplateDS());
            return jdbcTemplate.query(sqlQuery, parameters, customExtractor);
        }
    }

    @Override
    public void executeDataStoreStructureUpdate(DataStoreStructureUpdateConfigurations updateConfig,
                                                ExternalDataStore dataStore, DataStoreAuditContext auditContext) {
        final String script = updateConfig.getUpdateDataStoreStructureScript();
        final String dataStoreName = dataStore.getName();
        // An empty script means nothing changed, so neither SQL nor an audit record is written.
        if (script.isEmpty()) {
            logger.debug("No changes are required for data store '{}'", dataStoreName);
            return;
        }
        jdbcTemplateDS.execute(getUpdateDataStoreStructureScript(script, dataStoreName));
        String comment;
        // The update's own description is appended to any comment already in the context,
        // separated by "; ".
        if (auditContext.getComment() != null) {
            comment = auditContext.getComment() + "; " + updateConfig.getAuditDecription();
        } else {
            comment = updateConfig.getAuditDecription();
        }
        createAuditRecord(dataStoreName, ExternalDataStoreAuditAction.MODIFY_DATASTORE, 1,
                auditContext.getUserName(), new Date(), comment);
        if (dataStore.getArchiveTableName() != null) {
            // The archive table gets the same change after the audit record is written, using its
            // escaped name.
            jdbcTemplateDS.execute(String.format(script, DataStoreUtils.escapeValue(dataStore.getArchiveTableName())));
        }
    }

    @Override
    public int updateDataStore(String dataStoreName, String query, DataStoreAuditContext auditContext) {
        String dataStoreTableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        final String sqlQuery = query.replace(TABLE_NAME_PLACEHOLDER, dataStoreTableName);
        int affectedRows = getJdbcTemplateDS().update(sqlQuery);
        createAuditRecord(dataStoreName, ExternalDataStoreAuditAction.MODIFY_ROW, affectedRows, auditContext);
        return affectedRows;
    }

    @Override
    public List<Map<String, String>> findDataByFragment(final String dataStoreName,
        String fragment,
        String limit) {
        String dataStoreTableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        return jdbcTemplateDS.query(
            getDataByFragmentQuery(dataStoreTableName),
            (RowMapper<Map<String, String>>) (rs, rowNum) -> {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(ATTR_SIZE);
                map.put(ATTR_VALUE, rs.getString(IDX_VALUE));
                map.put(ATTR_LABEL, rs.getString(IDX_LABEL));
                return map;
            }, fragment, limit);
    }

    @Override
    public DatabaseProperties getDataStoreProperties() {
        // The properties are returned only when a data store template exists; otherwise the result
        // is null.
        if (jdbcTemplateDS != null) {
            return databaseProperties;
        }
        return null;
    }

    @Override
    public String createArchiveTable(String dataStoreName) {
        String tableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        String archiveTableName = findAvailableArchiveTableName(dataStoreName);
        String sql = String
            .format(ARCHIVE_TABLE_CREATION_TEMPLATE, archiveTableName, tableName);
        jdbcTemplateDS.execute(sql);
        logger
            .info("Archive table {} for data store '{}' was created", archiveTableName, dataStoreName);
        // The trigger function is created or replaced each time, so it exists before the trigger
        // that calls it.
        jdbcTemplateDS.execute(ARCHIVE_TRIGGER_FUNCTION_TEMPLATE);
        // Any earlier trigger on the table is dropped so the new one can point at this archive
        // table.
        sql = String.format(ARCHIVE_TRIGGER_DROP_TEMPLATE, tableName);
        jdbcTemplateDS.execute(sql);
        sql = String
            .format(ARCHIVE_TRIGGER_TEMPLATE, tableName, archiveTableName);
        jdbcTemplateDS.execute(sql);
        logger.info("Archiving trigger was added for data store '{}'", dataStoreName);
        return DataStoreUtils.unescapeValue(archiveTableName);
    }

    @Override
    public void createDataStoreAuditTable() {
        try {
            URL resource = Resources.getResource(getClass(), "/data-store-audit-creation.sql");
            String createAuditTableScript = Resources.toString(resource, Charsets.UTF_8);
            jdbcTemplateDS.execute(createAuditTableScript);
            logger.info("Created audit data store table");
        } catch (Exception e) {
            logger.error("Failed to load data store audit table creation script", e);
        }
    }

    @Override
    public void createAuditRecord(String dataStoreName, ExternalDataStoreAuditAction action,
        DataStoreAuditContext auditContext) {
        createAuditRecord(dataStoreName, action, 1, auditContext.getUserName(),
            new Date(),
            auditContext.getComment());
    }

    @Override
    public void createAuditRecord(String dataStoreName, ExternalDataStoreAuditAction action,
        int modifiedRows, DataStoreAuditContext auditContext) {
        createAuditRecord(dataStoreName, action, modifiedRows, auditContext.getUserName(),
            new Date(),
            auditContext.getComment());
    }

    @Override
    public Long getMinIdRecord(String dataStoreName) {
        String tableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        String idColumn = DataStoreUtils.getIdColumnName(dataStoreName, true);
        String sql = String.format("SELECT MIN(%s) FROM %s", idColumn, tableName);
        return jdbcTemplateDS.queryForObject(sql, Long.class);
    }

    @Override
    public List<String> getColumnValues(String dataStoreName, String column) {
        String tableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        String sql = String.format("SELECT %s FROM %s", DataStoreUtils.escapeValue(column), tableName);
        return jdbcTemplateDS.queryForList(sql, String.class);
    }

    private List<Object[]> getObjectsFromResultSet(ExternalDataStore dataStore, ResultSet rs)
        throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        final String[] headers = new String[columnCount];
        headers[0] = "";
        for (int column = SKIP_ID_COLUMN; column < columnCount; column++) {
            headers[column] = metaData.getColumnName(column + START_INDEX_OFFSET);
        }
        return getObjectsFromResultSet(dataStore, rs, columnCount, headers);
    }

    private List<Object[]> getObjectsFromResultSet(ExternalDataStore dataStore, ResultSet rs,
        int columnCount,
        String[] headers) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Reads every remaining row of the result set into an array of columnCount values.
        while (rs.next()) {
            Object[] row = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                int rsIndex = i + 1;
                ExternalDataStoreColumn column = dataStore.getColumnByName(headers[i]);
                row[i] = extractValue(rs, rsIndex, column);
            }
            rows.add(row);
        }
        return rows;
    }

    private String getCreateTableScript(ExternalDataStore dataStore) {
        // For a store with columns a (TEXT) and b (INTEGER) this builds CREATE TABLE with the
        // SERIAL id column followed by "a" TEXT and "b" INTEGER.
        String dataStoreName = DataStoreUtils.getDataStoreTableName(dataStore.getName());
        String idColumnName = getIdColumnName(dataStore.getName());
        String columnsDefinition = generateColumnDefinition(dataStore.getColumns());
        return String.format(CREATE_TABLE, dataStoreName, idColumnName, columnsDefinition);
    }

    private String renameArchiveTable(String fromDataStoreName, String toDataStoreName,
        String fromArchiveTableName) {
        String originalTableName = DataStoreUtils.getDataStoreTableName(toDataStoreName);
        // The new archive name is derived from the new data store name and checked to be free
        // before the rename.
        String toArchiveTableName = findAvailableArchiveTableName(toDataStoreName);
        String fromIdColumn = getIdColumnName(fromDataStoreName);
        String toIdColumn = getIdColumnName(toDataStoreName);
        // The archive table's id column is renamed too, matching the rename done on the live
        // table.
        String renameQuery = getRenameTableScript(fromArchiveTableName, toArchiveTableName,
            fromIdColumn, toIdColumn);
        jdbcTemplateDS.execute(renameQuery);
        String sql = String.format(ARCHIVE_TRIGGER_DROP_TEMPLATE, originalTableName);
        jdbcTemplateDS.execute(sql);
        sql = String
            .format(ARCHIVE_TRIGGER_TEMPLATE, originalTableName, toArchiveTableName);
        jdbcTemplateDS.execute(sql);
        logger.debug("Archive table for data store '{}' was renamed to {}", toDataStoreName,
            toArchiveTableName);
        return DataStoreUtils.unescapeValue(toArchiveTableName);
    }

    private int[] getColumnTypes(ExternalDataStore dataStore, String[] headers) {
        // Maps each header to the java.sql.Types code of its column, in header order, for binding
        // insert parameters; every header must match a column.
        int[] types = new int[headers.length];
        int i = 0;
        for (final String header : headers) {
            ExternalDataStoreColumn column = dataStore.getColumnByName(header);
            types[i] = getType(column.getType());
            i++;
        }
        return types;
    }

    private int getType(DataStoreColumnType type) {
        // INTEGER, DECIMAL, BOOLEAN, DATE and TIMESTAMP map to their JDBC types; every other
        // column type binds as VARCHAR.
        switch (type) {
            case INTEGER:
                return Types.INTEGER;
            case DECIMAL:
                return Types.DECIMAL;
            case BOOLEAN:
                return Types.BOOLEAN;
            case DATE:
                return Types.DATE;
            case TIMESTAMP:
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    private String escapeValue(String value) {
        // Wraps the name in double quotes so PostgreSQL treats it as a case-sensitive identifier.
        return "\"" + value + "\"";
    }

    private String getDataByFragmentQuery(String dataStoreTableName) {
        return String.format(SELECT_BY_FRAGMENT_QUERY, dataStoreTableName);
    }

    /**
     * Builds an unordered SELECT of the given columns; the table name must already be the final
     * table name.
     */
    private String getColumnsValuesScript(String dataStoreTableName, String columnsNames) {
        return String.format(SELECT_COLUMN_VALUES, columnsNames, dataStoreTableName);
    }

    private String getColumnsValuesScript(String dataStoreName, String columnsNames,
        boolean orderBySystemId) {
        String dataStoreTableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        // With ordering the rows come back by ascending id; without it the database order applies.
        if (orderBySystemId) {
            String idColumnName = DataStoreUtils.getIdColumnName(dataStoreName, true);
            return String
                .format(SELECT_ORDERED_COLUMN_VALUES, columnsNames, dataStoreTableName, idColumnName);
        }
        return getColumnsValuesScript(dataStoreTableName, columnsNames);
    }

    private String getLimitedRecordColumnsValuesScript(String dataStoreName, String columnsNames,
        int recordLimit) {
        String dataStoreTableName = DataStoreUtils.getDataStoreTableName(dataStoreName);
        String idColumnName = DataStoreUtils.getIdColumnName(dataStoreName, true);
        return String.format(SELECT_LIMITED_RECORD_COLUMN_VALUES, columnsNames,
            dataStoreTableName, idColumnName, recordLimit);
    }

    private String getRenameTableScript(String fromName, String toName, String fromId,
        String toId) {
        return String.format(TABLE_RENAME, fromName, toName, fromId, toId);
    }

    private String getDeleteRecordsScript(String tableName, String idColumnName, String ids) {
        return String.format(DELETE_ROWS, tableName, idColumnName, ids);
    }

    /**
     * Each column becomes its quoted name and SQL type; the joined list starts with ", \n" so it
     * follows the id column in CREATE_TABLE, and an empty list adds nothing.
     */
    private String generateColumnDefinition(List<ExternalDataStoreColumn> dataStoreColumns) {
        if (!dataStoreColumns.isEmpty()) {
            List<String> columns = new ArrayList<>(dataStoreColumns.size());
            for (ExternalDataStoreColumn column : dataStoreColumns) {
                columns.add(StringUtils.join(new String[]{"\"", column.getName(), "\" ", getColumnType(column)}));
            }
            return StringUtils.join(new String[]{", \n",
                Joiner.on(", \n").join(columns)});
        }
        return "";
    }

    private String getInsertRowScript(ExternalDataStore dataStore, String[] headers,
        Object[] values) {
        String dataStoreName = dataStore.getName();
        // Headers become a quoted list such as "a", "b"; one "?" is added per value, so headers
        // and values must have the same length.
        String headersStr = "\"" + StringUtils.join(headers, "\", \"") + "\"";
        String rowParams = StringUtils.repeat("?", ", ", values.length);
        return String.format(INSERT_ROW, DataStoreUtils.getDataStoreTableName(dataStoreName),
            headersStr,
            rowParams, getIdColumnName(dataStoreName));
    }

    /**
     * Indexes the data store's columns by name; a duplicate name keeps the last column.
     */
    private Map<String, ExternalDataStoreColumn> getColumnsMap(ExternalDataStore dataStore) {
        Map<String, ExternalDataStoreColumn> columnsMap = new HashMap<>(
            dataStore.getColumns().size());
        for (ExternalDataStoreColumn column : dataStore.getColumns()) {
            columnsMap.put(column.getName(), column);
        }
        return columnsMap;
    }

    /**
     * The column list and its "?" placeholders both come from headers, so every row in a batch
     * must bind headers.length values.
     */
    private String getInsertValuesScript(ExternalDataStore dataStore, String[] headers) {
        String dataStoreName = dataStore.getName();
        StringBuilder headersCommaSeparated = new StringBuilder();
        headersCommaSeparated.append("\"").append(StringUtils.join(headers, "\", \"")).append("\"");
        String questionsCommaSeparated = StringUtils.repeat("?", ", ", headers.length);
        return String
            .format(INSERT_VALUES, DataStoreUtils.getDataStoreTableName(dataStoreName),
                headersCommaSeparated, questionsCommaSeparated
            );
    }

    private String getUpdateRowScript(ExternalDataStore dataStore, Object recordId,
        String[] headers) {
        StringBuilder sb = new StringBuilder(" UPDATE ");
        sb.append(DataStoreUtils.getDataStoreTableName(dataStore.getName())).append(" SET \"");
        // Every header but the first is preceded by a comma, giving "a" = ?, "b" = ? for headers a
        // and b.
        for (int i = 0; i < headers.length; i++) {
            if (i > 0) {
                sb.append(", \"");
            }
            sb.append(headers[i]).append("\" = ?");
        }
        sb.append(" WHERE ").append(getIdColumnName(dataStore.getName())).append(" = ")
            .append(recordId);
        return sb.toString();
    }

    private String getColumnType(ExternalDataStoreColumn column) {
        String columnDefinition;
        // The listed types use their enum names as SQL types; any other type is stored as TEXT.
        switch (column.getType()) {
            case INTEGER:
            case DECIMAL:
            case BOOLEAN:
            case DATE:
            case TIMESTAMP:
                columnDefinition = column.getType().name();
                break;
            default:
                columnDefinition = DataStoreColumnType.TEXT.name();
        }
        return columnDefinition;
    }

    private Object extractValue(ResultSet rs, int rsIndex, ExternalDataStoreColumn column)
        throws SQLException {
        Object result;
        // Values with no matching data store column, such as the blank id header, are read as
        // strings; known columns keep their JDBC object type.
        if (column == null) {
            result = rs.getString(rsIndex);
        } else {
            result = rs.getObject(rsIndex);
        }
        return result;
    }

    private void setValue(PreparedStatement ps, int index, Object value,
        ExternalDataStoreColumn column) throws SQLException {
        // Null is bound as SQL NULL whatever the column type.
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (column == null) {
            ps.setString(index, value.toString());
        } else {
            switch (column.getType()) {
                case INTEGER:
                    ps.setInt(index, (Integer) value);
                    break;
                case DECIMAL:
                    ps.setBigDecimal(index, (BigDecimal) value);
                    break;
                case BOOLEAN:
                    ps.setBoolean(index, (Boolean) value);
                    break;
                case DATE:
                    // java.util.Date values are converted through their epoch milliseconds into
                    // the SQL date or timestamp type.
                    ps.setDate(index, new java.sql.Date(((Date) value).getTime()));
                    break;
                case TIMESTAMP:
                    ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
                    break;
                default:
                    ps.setString(index, value.toString());
                    break;
            }
        }
    }

    private String getDeleteAllRowsScript(String dataStoreName) {
        return String.format(DELETE_ALL_ROWS, DataStoreUtils.getDataStoreTableName(dataStoreName));
    }

    private String getRowCountScript(String dataStoreName) {
        return String.format(SELECT_ROW_COUNT, DataStoreUtils.getDataStoreTableName(dataStoreName));
    }

    private String getUpdateDataStoreStructureScript(String updateDataStoreStructureScript,
                                                     String dataStoreName) {
        return String.format(updateDataStoreStructureScript,
                DataStoreUtils.getDataStoreTableName(dataStoreName));
    }

    private void createAuditRecord(String dataStoreName, ExternalDataStoreAuditAction action,
        int modifiedRows, String userName, Date modificationDate, String comment) {
        if (wfDataStoreProperties.isAuditEnabled()) {
            String sql = "INSERT INTO data_store_audit(data_store_name,action,modified_rows,user_name,modification_date,comment) VALUES(?, ?, ?, ?, ?, ?)";
            // A missing user name is stored as "undefined".
            if (userName == null) {
                userName = "undefined";
            }
            Object[] args = {dataStoreName, action.name(), modifiedRows, userName, modificationDate,
                comment};
            jdbcTemplateDS.update(sql, args);
        }
    }

    private void updateAuditComment(String[] headers, DataStoreAuditContext auditContext) {
        // Builds "Updated columns : a,b" for headers a and b, after any existing comment and a
        // semicolon, and stores it back in the context.
        String comment;
        if (auditContext.getComment() == null) {
            comment = "";
        } else {
            comment = auditContext.getComment() + ";";
        }
        comment += "Updated columns : " + Joiner.on(',').join(headers);
        auditContext.setComment(comment);
    }

    private String findAvailableArchiveTableName(String dataStoreName) {
        // Tries "<name>_archive", then "<name>_archive1", "<name>_archive2" and so on until no
        // relation has the resulting table name.
        int ordinal = 0;
        String archiveTableName;
        boolean tableExists;
        do {
            String tempName = dataStoreName + "_archive";
            if (ordinal > 0) {
                tempName += Integer.toString(ordinal);
            }
            // Names longer than 57 characters are shortened by replacing their middle with "_", so
            // the result is never longer than 57.
            tempName = StringUtils.abbreviateMiddle(tempName, "_", 57);
            archiveTableName = DataStoreUtils.getDataStoreTableName(tempName);
            // Each try costs one catalog query; the loop ends at the first free name.
            tableExists = checkTableExists(archiveTableName);
            ordinal++;
        } while (tableExists);
        return archiveTableName;
    }

    private boolean checkTableExists(String archiveTableName) {
        // The name is unescaped and wrapped in single quotes so it can be compared with
        // pg_class.relname.
        String tableName = "'" + DataStoreUtils.unescapeValue(archiveTableName) + "'";
        String sql = String.format(TABLE_CHECK_QUERY_TEMPLATE, tableName);
        return jdbcTemplateDS.queryForObject(sql, Boolean.class);
    }

    /**
     * Holds the result of load: the rows plus one header per column, the id column's header blank;
     * the list and array given are kept as they are, not copied.
     */
    public static class DataStoreData {

        private final String[] headers;

        private final List<Object[]> rows;

        public DataStoreData(List<Object[]> rows, String[] headers) {
            this.rows = rows;
            this.headers = headers;
        }

        public List<Object[]> getRows() {
            return rows;
        }

        public String[] getHeaders() {
            return headers;
        }
    }
}
