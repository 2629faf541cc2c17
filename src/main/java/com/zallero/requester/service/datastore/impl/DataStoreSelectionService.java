package com.zallero.requester.service.datastore.impl;

import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.requester.service.datastore.IDataStoreSelectionService;
import com.zallero.requester.service.datastore.dto.DbColumnDescriptionDTO;
import com.zallero.requester.service.datastore.dto.DbRowDTO;
import com.google.common.base.Joiner;
import com.dorsadex.utils.datastore.DataStoreUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * Runs read queries against the data store database; all calls fail when data store access is
 * disabled.
 */
@Service
public class DataStoreSelectionService implements IDataStoreSelectionService {

    @Autowired
    private IDataStoreAccessor dataStoreAccessor;

    /**
     * A negative maxRows returns every row; zero returns none.
     */
    @Override
    public List<DbRowDTO> executeSelectQuery(int maxRows, String query) {
        return executeQueryUsingTemplate(maxRows, query);
    }

    /**
     * Select given columns from given datastore with optional column filters.
     * Column filters are specified using 'like' logic ignoring case-sensitivity:
     * [column name]: [search string] -&gt; [column_name] ILIKE '%[search string]%'
     *
     * @param dataStoreName   Data store name to retrieve data from
     * @param retrievedColumns Column names to retrieve
     * @param columnFilters   Map of column name and search string pairs
     * @param recordLimit    Limit of returned records
     * @return List of {@link DbRowDTO} records from data store
     */
    @Override
    public List<DbRowDTO> selectColumnsWithOptionalFilters(String dataStoreName,
                                                           List<String> retrievedColumns, Map<String, String> columnFilters, int recordLimit) {
        // Column names are joined straight into the SQL text, so both the selected columns and the
        // filter keys must pass validation first. Filter values are bound as parameters instead.
        validateColumnNames(dataStoreName, retrievedColumns);
        validateColumnNames(dataStoreName, columnFilters.keySet());

        // Construct SELECT [columns list] FROM [data store]
        String sql = "SELECT " + Joiner.on(',').join(retrievedColumns);
        sql += " FROM " + DataStoreUtils.getDataStoreTableName(dataStoreName);

        // Construct optional WHERE clause with given column filters
        if (!columnFilters.isEmpty()) {
            // Filters are combined with OR, so a row matching any one filter is returned. Keys and
            // values both come from the same map iteration, so each placeholder lines up with its
            // own value.
            String joinedPredicates = columnFilters.entrySet().stream()
                    .map(e -> e.getKey() + " ILIKE ? ")
                    .collect(Collectors.joining(" OR "));
            sql += " WHERE " + joinedPredicates;
        }

        sql += " ORDER BY " + DataStoreUtils.getIdColumnName(dataStoreName, true);
        // The row limit is applied in SQL, so extraction uses no further cap.
        sql += " LIMIT " + recordLimit;

        // The search text is wrapped as a substring pattern; a value such as "ab" becomes "%ab%".
        // Percent or underscore characters in it still act as wildcards.
        String[] filters = columnFilters.values().stream()
                .map(v -> "%" + v + "%")
                .toArray(String[]::new);

        return executeQueryUsingTemplate(Integer.MAX_VALUE, sql, (Object[]) filters);
    }

    /**
     * A null name is rejected. The store's own id column is accepted even though it fails the
     * ordinary column-name check.
     */
    private void validateColumnNames(String dataStoreName, Iterable<String> columnNames) {
        String idColumn = DataStoreUtils.getIdColumnName(dataStoreName, true);
        for (String name : columnNames) {
            if (name == null || (!name.equals(idColumn)
                    && DataStoreUtils.validateColumnName(name) != DataStoreUtils.ColumnValidationResult.VALID)) {
                throw new RuntimeException("Invalid column name");
            }
        }
    }

    /**
     * Execute given parametrized expression
     * Will execute with specified {@code params} if there is any
     *
     * @param maxRows Maximum records to retrieve
     * @param query  String expression
     * @param params Parameters to put into {@code query} instead of '?'-symbols
     * @return List of {@link DbRowDTO} records
     */
    private List<DbRowDTO> executeQueryUsingTemplate(int maxRows, String query, Object... params) {
        JdbcTemplate template = getJdbcTemplate();
        ResultSetExtractor<List<DbRowDTO>> resultValueExtractor = new ResultSetExtractor<List<DbRowDTO>>() {
            @Override
            public List<DbRowDTO> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                return extractResult(resultSet, maxRows);
            }
        };
        List<DbRowDTO> result = template.query(query, resultValueExtractor, params);
        return result;
    }

    /**
     * Get configured {@link JdbcTemplate}
     *
     * @return Instance of {@link JdbcTemplate}
     */
    private JdbcTemplate getJdbcTemplate() {
        if (!dataStoreAccessor.isEnabled()) {
            throw new RuntimeException("Connection to data stores is not configured");
        }
        return dataStoreAccessor.getJdbcTemplateDS();
    }

    /**
     * Extract query result as list of rows
     *
     * @param resultSet Instance of {@link ResultSet} containing SQL query result
     * @param maxRows   Maximum records to retrieve
     * @return List of {@link DbRowDTO} rows
     * @throws SQLException
     */
    private List<DbRowDTO> extractResult(ResultSet resultSet, int maxRows) throws SQLException {
        if (resultSet == null) {
            return new ArrayList<>();
        }

        DbColumnDescriptionDTO[] columnDescriptions = getColumnsDescription(resultSet);
        List<DbRowDTO> rows = new ArrayList<>();
        // Checks next() before the count, so when the limit is reached one extra row has already
        // been advanced past but not read.
        for (int rowCount = 0; resultSet.next() && (maxRows < 0 || rowCount < maxRows); rowCount++) {
            Object[] rowData = getRowData(resultSet, columnDescriptions);
            rows.add(new DbRowDTO(columnDescriptions, rowData));
        }

        return rows;
    }

    /**
     * Get columns descriptions of given {@link ResultSet}
     *
     * @param resultSet Instance of {@link ResultSet} containing SQL query result
     * @return Array of {@link DbColumnDescriptionDTO} describing given query output
     * @throws SQLException
     */
    private DbColumnDescriptionDTO[] getColumnsDescription(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metadata = resultSet.getMetaData();
        int columnCount = metadata.getColumnCount();

        DbColumnDescriptionDTO[] colDescs = new DbColumnDescriptionDTO[columnCount];
        // JDBC column indexes start at 1, while the array starts at 0.
        for (int i = 1; i <= columnCount; i++) {
            String colName = metadata.getColumnLabel(i);
            int colType = metadata.getColumnType(i);
            colDescs[i - 1] = new DbColumnDescriptionDTO(colName, colType);
        }

        return colDescs;
    }

    /**
     * Extract one row of data from {@link ResultSet}
     * using given {@code colDescs}
     *
     * @param resultSet Instance of {@link ResultSet} containing SQL select query response
     * @param colDescs  Array of {@link DbColumnDescriptionDTO} describing given query output
     * @return Array of retrieved values for each column
     * @throws SQLException
     */
    private Object[] getRowData(ResultSet resultSet, DbColumnDescriptionDTO[] colDescs) throws SQLException {
        int columnCount = resultSet.getMetaData().getColumnCount();
        Object[] rowData = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // NUMERIC and DECIMAL values are read as double, which can lose precision. A SQL NULL
            // in any column is returned as null. Unlisted
            // types are read as strings.
            switch (colDescs[i].getType()) {
                case Types.DATE:
                    rowData[i] = resultSet.getDate(i + 1);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.REAL:
                    rowData[i] = resultSet.getDouble(i + 1);
                    break;
                case Types.FLOAT:
                    rowData[i] = resultSet.getFloat(i + 1);
                    break;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    rowData[i] = resultSet.getInt(i + 1);
                    break;
                case Types.TIMESTAMP:
                    rowData[i] = resultSet.getTimestamp(i + 1);
                    break;
                case Types.BINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                case Types.VARBINARY:
                    rowData[i] = resultSet.getBytes(i + 1);
                    break;
                case Types.VARCHAR:
                default:
                    rowData[i] = resultSet.getString(i + 1);
                    break;
            }
            if (resultSet.wasNull()) {
                rowData[i] = null;
            }
        }
        return rowData;
    }
}
