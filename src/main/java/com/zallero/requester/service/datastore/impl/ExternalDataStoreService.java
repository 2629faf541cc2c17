/*
 * Manages external data stores at two levels: the entity record saved through the generic
 * repository, and the physical table and its rows, whose work is handed to IDataStoreAccessor. Row
 * edits first turn the caller's strings into typed values with the converter chosen by each
 * column's type, and the insert, update, delete, append and purge methods end by passing the
 * changed store to every registered change observer. Creation builds the column list from a field
 * schema's answers, creates the table and then saves the entity; copy, rename, delete and column
 * removal keep the entity, its field schema and the table in step. It also computes tag-presence
 * and option-frequency percentages over store contents and reads single-record configuration
 * stores.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.requester.service.datastore.IDataStoreChangeObservers;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.zallero.requester.service.datastore.convert.IDataStoreValueConverter;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;
import com.zallero.requester.service.datastore.exception.CopyDataStoreException;
import com.zallero.requester.service.datastore.exception.RenameDataStoreException;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.answer.IAnswerRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.datastore.IExternalDataStoreRepository;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.dorsadex.utils.csv.CSVReader;
import com.dorsadex.utils.csv.EmptyRowsSkippingCsvReader;
import com.dorsadex.utils.datastore.DataStoreUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class ExternalDataStoreService extends BaseService<ExternalDataStore, Long> implements IExternalDataStoreService {

    private static final Logger logger = LoggerFactory.getLogger(ExternalDataStoreService.class);

    /**
     * Format for the message recorded per store in alterTable when its structure update fails; %s
     * is the store name.
     */
    private static final String ERROR_COULD_NOT_UPDATE_DATA_STORE = "Could not update Data Store '%s'";

    /**
     * Regex template for an opening or closing tag whose name is the inserted answer code; the \b
     * keeps longer names out, so for code city it finds <city>, </city> and <city id="1"> but not
     * <cityname>.
     */
    private static final String OPEN_NODE_PLACEHOLDER = "<\\/?(%s)\\b[^>]*>";

    /**
     * Returned for each percentage case that has nothing to divide or no match.
     */
    private static final String ZERO_PERCENT_OCCURRENCES = "0%";

    /**
     * JDBC ResultSet columns are numbered from 1, so loop index 0 maps to column 1; processContent
     * also adds this constant as the step of 1 to a tag count.
     */
    private static final int START_INDEX_OFFSET = 1;

    /**
     * All observer beans of this interface; onDataStoreChange calls them in list order after row
     * changes.
     */
    @Autowired
    private List<IDataStoreChangeObservers> listeners;

    @Autowired
    private IExternalDataStoreRepository repository;

    @Autowired
    private IAnswerRepository answerRepository;

    /**
     * Does the physical table work: creation, row reads and writes, renames and queries; the
     * methods here mostly add entity bookkeeping and observer calls around it.
     */
    @Autowired
    private IDataStoreAccessor dataStoreAccessor;

    @Autowired
    private IDataStoreConvertService dataStoreConvertService;

    @Autowired
    private IUserService userService;

    @Autowired
    private IFieldSchemaService fieldSchemaService;

    @Autowired
    private ISystemExternalDataStoreService systemExternalDataStoreService;

    @Autowired
    private ICampaignRepository campaignRepository;

    @Override
    public ExternalDataStore getById(Long id, String... eagerAttributes) {
        // Loads by the id property and fetches the named associations eagerly, so callers like
        // delete can read fieldSchema from the result.
        return getRepository().getEager("id", id, eagerAttributes);
    }

    @Override
    public ExternalDataStore getByName(String name, String... eagerAttributes) {
        // updateDataStore relies on a null result here meaning no store holds the name.
        return getRepository().getEager("name", name, eagerAttributes);
    }

    @Override
    public String getIdColumnName(String dataStoreName) {
        return dataStoreAccessor.getIdColumnName(dataStoreName);
    }

    @Override
    public DataStoreAccessor.DataStoreData load(ExternalDataStore dataStore, Integer first, Integer count, SimpleCriteriaBuilder criteria) {
        return dataStoreAccessor.load(dataStore, first, count, criteria);
    }

    @Override
    public Map<String, Object> loadByRecorId(ExternalDataStore dataStore, long recordId) {
        // Looks up the id column for this store and asks for at most one row, from offset 0, whose
        // id equals recordId.
        String idColumnName = getIdColumnName(dataStore.getName());

        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(SimpleCriteriaBuilder.Expression.forName(idColumnName).eq(recordId));

        DataStoreAccessor.DataStoreData load = load(dataStore, 0, 1, criteria);

        Map<String, Object> result = new HashMap<>();
        // An unknown id yields an empty map; otherwise each header is paired with the value at the
        // same index, so headers [id, name] and row [4, x] give {id=4, name=x}.
        if (!load.getRows().isEmpty()) {
            String[] headers = load.getHeaders();
            Object[] selectedRow = load.getRows().get(0);

            for (int headerIndex = 0; headerIndex < headers.length; headerIndex++) {
                Object value = selectedRow[headerIndex];

                result.put(headers[headerIndex], value);
            }
        }

        return result;
    }

    @Override
    public ExternalDataStore createDataStore(ExternalDataStore dataStore, Long fieldSchemaId, DataStoreAuditContext auditContext) {
        // The creation date is stamped here; the creator is only set when the audit context
        // carries a non-blank user name, otherwise createdBy stays unset.
        dataStore.setCreationDate(new Date());

        if (StringUtils.isNotBlank(auditContext.getUserName())) {
            dataStore.setCreatedBy(userService.getByUsername(auditContext.getUserName()));
        }

        FieldSchema fieldSchema = fieldSchemaService.getById(fieldSchemaId);

        // One column definition per answer of the field schema, in answer order, built by the
        // convert service.
        dataStore.setColumns(createDataStoreColumnDefinitions(fieldSchema.getAnswers()));
        dataStore.setFieldSchema(fieldSchema);

        // The physical table is created before the entity is saved; if the accessor throws, save
        // is not reached.
        dataStoreAccessor.createDataStore(dataStore, auditContext);

        return super.save(dataStore);
    }

    @Override
    public ExternalDataStore updateDataStore(ExternalDataStore dataStore, String newName, DataStoreAuditContext auditContext) {
        // The old name is kept because the rename and the log messages need both names after
        // setName overwrites it.
        String name = dataStore.getName();

        dataStore.setName(newName);
        dataStore.setLastUpdated(new Date());

        String userName = auditContext.getUserName();

        // Unlike createDataStore, changedBy is looked up even for a blank user name.
        dataStore.setChangedBy(userService.getByUsername(userName));

        // Names are compared by their derived table names, so two names that map to the same table
        // skip the physical rename and only the entity name and dates change.
        boolean isNameChanged = !DataStoreUtils.getDataStoreTableName(name).equals(DataStoreUtils.getDataStoreTableName(newName));

        if (isNameChanged) {
            // A store already holding the new name aborts the update with RenameDataStoreException
            // before any table is renamed.
            ExternalDataStore existExternalDataStore = getByName(newName);
            if (existExternalDataStore != null) {
                logger.debug("Data store '{}' was not renamed to new name '{}' because data store is exist", name, newName);
                throw new RenameDataStoreException("Data store with this name '" + newName + "' is exist");
            }
            String archiveTableName = dataStore.getArchiveTableName();

            // The accessor renames the tables; only the new archive name on the right of the pair
            // is stored on the entity, and the left value is not used here.
            Pair<String, String> newTableNames = dataStoreAccessor.renameDataStore(name, newName, archiveTableName, userName);
            dataStore.setArchiveTableName(newTableNames.getRight());

            logger.debug("Data store '{}' was renamed to '{}' by user '{}'", name, newName, userName);
        } else {
            logger.debug("Data store '{}' was not renamed to new name '{} 'because names is identical", name, newName);
        }

        return super.save(dataStore);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public ExternalDataStore copyDataStore(String sourceDataStoreName, String newName, DataStoreAuditContext auditContext)
            throws SQLException {
        // Copying onto the same name is refused up front; this check sits outside the try below,
        // so CopyDataStoreException reaches the caller as is rather than wrapped in SQLException.
        if (sourceDataStoreName.equals(newName)) {
            logger.error("Names for copy '{}' and source '{}' data stores are identical", sourceDataStoreName, newName);
            throw new CopyDataStoreException("Names for copy'" + sourceDataStoreName + "' and source '" + newName + "' data stores are identical");
        }

        // The source is loaded with columns and field schema eagerly so the clone carries both.
        ExternalDataStore clonedDataStore = getByName(sourceDataStoreName, "columns", "fieldSchema").clone();
        clonedDataStore.setName(newName);

        String userName = auditContext.getUserName();
        clonedDataStore.setCreatedBy(userService.getByUsername(userName));

        // Column names are captured in column order; the same array drives the read from the
        // source, the row arrays and the headers given to appendData, so positions line up
        // throughout.
        List<ExternalDataStoreColumn> dataStoreColumns = clonedDataStore.getColumns();
        String[] columnNames = new String[dataStoreColumns.size()];

        for (int i = 0; i < dataStoreColumns.size(); i++) {
            columnNames[i] = dataStoreColumns.get(i).getName();
        }

        try {
            // The new table has to exist before rows can be appended to it.
            dataStoreAccessor.createDataStore(clonedDataStore, auditContext);

            List<Object[]> values = new ArrayList<>();

            List<Map<String, Object>> columnValues = dataStoreAccessor.getColumnsValues(sourceDataStoreName, columnNames);

            // Each source row map is turned into an array in columnNames order; a column missing
            // from a row map becomes null.
            for (Map<String, Object> rowMap : columnValues) {
                Object[] rowValues = new Object[columnNames.length];

                for (int i = 0; i < columnNames.length; i++) {
                    rowValues[i] = rowMap.get(columnNames[i]);
                }
                values.add(rowValues);
            }

            // generate UUID for cloned data store
            clonedDataStore.setUuid(UUIDUtils.generateUUID());
            // The clone is saved with its fresh UUID before the data is appended, so appendData
            // and the observers get the persisted entity.
            clonedDataStore = save(clonedDataStore);

            appendData(clonedDataStore, columnNames, values, auditContext);

            return clonedDataStore;
        } catch (Exception e) {
            String reason = "Error during copy data store. Reason: " + e.getMessage();

            logger.error("Failed to copy data store " + sourceDataStoreName, e);

            throw new SQLException(reason, e);
        }
    }

    @Override
    public void deleteRows(String dataStoreName, List<String> selectedRowIds, DataStoreAuditContext auditContext) {
        String userName = auditContext.getUserName();
        // The log line is written before the accessor call, so it appears even when the delete
        // fails.
        logger.info("User '{}' deleted rows from data store '{}'", userName, dataStoreName);

        dataStoreAccessor.deleteRows(dataStoreName, selectedRowIds, auditContext);

        // The store is reloaded by name with its columns before observers are notified.
        onDataStoreChange(dataStoreName);
    }

    @Override
    public long insertRow(ExternalDataStore dataStore, String[] headers, String[] values, String[] options,
                          DataStoreAuditContext auditContext) {
        // Converts string values to typed objects per column, then inserts and notifies through
        // the private insertRow overload.
        Object[] convertedRecord = convertRecord(dataStore, headers, values, options);

        return insertRow(dataStore, headers, convertedRecord, auditContext);
    }

    @Override
    public void updateRow(ExternalDataStore dataStore, Long id, String[] headers, String[] values, String[] options,
                          DataStoreAuditContext auditContext) {
        // options is indexed like headers; each entry is handed to that column's converter.
        Object[] convertedRecord = convertRecord(dataStore, headers, values, options);

        dataStoreAccessor.updateRow(dataStore, id, headers, convertedRecord, auditContext);

        onDataStoreChange(dataStore.getName());
    }

    @Override
    public void updateRows(ExternalDataStore dataStore, List<Long> ids, String[] headers, List<String[]> values,
                           DataStoreAuditContext auditContext) {
        List<Object[]> convertedRecords = new ArrayList<>(values.size());

        for (String[] rowValues : values) {
            // Bulk updates pass no options, so each value is converted with a null option.
            Object[] convertedRecord = convertRecord(dataStore, headers, rowValues, null);

            convertedRecords.add(convertedRecord);
        }

        dataStoreAccessor.updateRows(dataStore, ids, headers, convertedRecords, auditContext);

        onDataStoreChange(dataStore.getName());
    }

    @Override
    public void appendData(ExternalDataStore dataStore, String[] headers, List<Object[]> values, DataStoreAuditContext auditContext) {
        // Builds header name to position; with a repeated header the last position wins, e.g. [a,
        // b, a] maps a to 2.
        Map<String, Integer> mapping = new HashMap<>();

        for (int i = 0; i < headers.length; i++) {
            mapping.put(headers[i], i);
        }

        dataStoreAccessor.insertData(dataStore, headers, mapping, values, auditContext);

        // This overload notifies with the given entity instead of reloading it by name, unlike the
        // other overload.
        onDataStoreChange(dataStore);
    }

    @Override
    public void appendData(ExternalDataStore dataStore, String[] headers, Map<String, Integer> valuesMapping, List<Object[]> values,
                           DataStoreAuditContext auditContext) {
        dataStoreAccessor.insertData(dataStore, headers, valuesMapping, values, auditContext);

        onDataStoreChange(dataStore.getName());
    }

    @Override
    public int purgeData(String dataStoreName, DataStoreAuditContext auditContext) {
        // Returns the accessor's count of removed rows; observers are told even when the count is
        // 0.
        int deletedRecords = dataStoreAccessor.purgeData(dataStoreName, auditContext);

        onDataStoreChange(dataStoreName);

        return deletedRecords;
    }

    @Override
    public int getRowCount(String dataStoreName) {
        return dataStoreAccessor.getRowCount(dataStoreName);
    }

    @Override
    public int getRowCount(String name, SimpleCriteriaBuilder criteria) {
        return dataStoreAccessor.getRowCount(name, criteria);
    }

    @Override
    public IDataStoreValueConverter getConverter(DataStoreColumnType type) {
        return dataStoreConvertService.getConverter(type);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<Map<String, String>> getColumnValues(ExternalDataStore dataStore, String... columnsNames) {
        // REQUIRES_NEW runs the read in its own transaction, suspending any the caller holds;
        // values come back as strings after convertValues.
        return getSortedByIdColumnValues(dataStore, 0, columnsNames);
    }

    private List<Map<String, String>> getSortedByIdColumnValues(ExternalDataStore dataStore, int recordLimit, String... columnsNames) {
        // recordLimit is handed straight to the accessor; getColumnValues passes 0 and
        // loadValuesFromConfigurationDataStores passes 1.
        List<Map<String, Object>> columnValuesMap = dataStoreAccessor.getColumnsValues(dataStore.getName(), recordLimit, columnsNames);

        return convertValues(dataStore, columnValuesMap);
    }

    @Override
    public List<ExternalDataStore> findAll(String... eagerAttributes) {
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        // Criteria with no conditions, so all stores are returned, with the requested associations
        // fetched eagerly.
        simpleCriteriaBuilder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));

        return getRepository().getByCriteria(simpleCriteriaBuilder);
    }

    @Override
    public List<Object[]> query(String dataStoreName, String query) {
        return query(dataStoreName, query, null);
    }

    @Override
    public List<Object[]> query(String dataStoreName, String query, Map<String, Object> parameters) {
        // A null store name reaches the accessor as a null store; otherwise the store is loaded
        // with its columns.
        ExternalDataStore dataStore = dataStoreName != null ? getByName(dataStoreName, "columns") : null;

        return dataStoreAccessor.query(dataStore, query, parameters);
    }

    @Override
    public void alterTable(List<ExternalDataStore> dataStoresToUpdate,
                           DataStoreStructureUpdateConfigurations dataStoreStructureUpdateConfigurations, List<String> errors,
                           DataStoreAuditContext auditContext) {
        // Stores are processed one by one and a failure in one is caught, so the rest are still
        // attempted; outcomes are reported through errors and the configurations object rather
        // than by throwing.
        for (ExternalDataStore dataStore : dataStoresToUpdate) {
            String dsName = dataStore.getName();

            try {
                dataStoreAccessor.executeDataStoreStructureUpdate(dataStoreStructureUpdateConfigurations, dataStore, auditContext);

                logger.info("User '{}' modified data store '{}' structure", auditContext.getUserName(), dsName);

                // The entity is updated and saved only after the structure change on the table
                // succeeded.
                save(dataStoreStructureUpdateConfigurations.updateExternalDataStore(dataStore));
            } catch (Exception e) {
                String message = String.format(ERROR_COULD_NOT_UPDATE_DATA_STORE, dsName);

                logger.error(message, e);

                // The same message goes to the caller's list and to the configurations object.
                errors.add(message);

                dataStoreStructureUpdateConfigurations.addError(message);
            }
        }
    }

    @Override
    public List<ExternalDataStore> getDataStoresByFieldScheme(FieldSchema fieldSchema) {
        return repository.getDataStoresByFieldScheme(fieldSchema);
    }

    @Override
    public boolean delete(ExternalDataStore dataStore, List<String> validationErrors, DataStoreAuditContext auditContext) {
        // Reloaded by id with its field schema, which the soft delete step below reads.
        ExternalDataStore dataStoreToDelete = getById(dataStore.getId(), "fieldSchema");

        // Checks run in this order and stop at the first that fails, adding one message and
        // returning false before anything is deleted: linked answers, automation campaigns naming
        // the store, system store names, then campaigns using it as configuration store.
        if (isUsedInAnswers(dataStoreToDelete.getId())) {
            validationErrors.add("This Data Store is linked to answer(s).");
            return false;
        }

        if (isUsedInAutomation(dataStoreToDelete)) {
            validationErrors.add("This Data Store is linked to automated Business Process(es).");
            return false;
        }

        if (systemExternalDataStoreService.getSystemDataStoreNames().contains(dataStore.getName())) {
            validationErrors.add("'" + dataStore.getName() + "' is system data store and cannot be deleted.");
            return false;
        }

        List<Long> campaignIds = repository.findConfigurationUsages(dataStore.getId());
        if (!campaignIds.isEmpty()) {
            // Campaign ids are joined with commas, e.g. [3, 9] gives campaigns 3,9.
            String joinedCampaignIds = Joiner.on(',').join(campaignIds);
            validationErrors.add("it is used as configuration store for campaigns " + joinedCampaignIds);
            return false;
        }

        // The entity is deleted before the tables; the field schema is soft deleted only when it
        // was created automatically.
        repository.delete(dataStoreToDelete.getId());

        if (dataStoreToDelete.getFieldSchema().getOrigination() == Origination.CREATED_AUTOMATICALLY) {
            fieldSchemaService.softDelete(dataStoreToDelete.getFieldSchema());
        }

        logger.info("User '{}' deleted data store '{}'", auditContext.getUserName(), dataStore.getName());

        String name = dataStore.getName();
        // Name and archive table name come from the argument object, not from the reloaded entity.
        dataStoreAccessor.deleteDataStore(name, dataStore.getArchiveTableName(), auditContext);

        return true;
    }

    @Override
    public long insertDataStoreRecord(String dataStoreName, String[] headers, String[] values, DataStoreAuditContext auditContext) {
        // Loads the store with columns because convertRecord looks up each header's column type;
        // values are converted with no options.
        ExternalDataStore dataStore = getByName(dataStoreName, "columns");

        return insertRow(dataStore, headers, values, null, auditContext);
    }

    @Override
    protected IGenericRepository<ExternalDataStore, Long> getRepository() {
        return repository;
    }

    private boolean isUsedInAnswers(Long dataStoreId) {
        // Any answer whose dataStoreId property equals this id counts as a use.
        return answerRepository.countByProperty("dataStoreId", dataStoreId) > 0L;
    }

    private boolean isUsedInAutomation(ExternalDataStore dataStore) {
        // Automation campaigns refer to the store by name, so the match is on the name, not the
        // id.
        return campaignRepository.countByProperty("automationDataStoreName", dataStore.getName()) > 0L;
    }

    /**
     * Convert data store value using specified converter service
     *
     * @param dataStore
     * @param headers
     * @param newRecord
     *
     * @param options
     *
     * @return converted record
     */
    private Object[] convertRecord(ExternalDataStore dataStore, String[] headers, String[] newRecord, String[] options) {

        // One slot per header, in header order; null input values and values whose conversion
        // fails stay null.
        Object[] convertedRecord = new Object[headers.length];

        for (int headerIndex = 0; headerIndex < headers.length; headerIndex++) {
            if (newRecord[headerIndex] != null) {
                // The column is found by header name to choose the converter for its type.
                ExternalDataStoreColumn column = dataStore.getColumnByName(headers[headerIndex]);

                IDataStoreValueConverter converter = dataStoreConvertService.getConverter(column.getType());

                String option = options != null ? options[headerIndex] : null;

                try {
                    // A ParseException is logged and swallowed, leaving this slot null instead of
                    // failing the whole record.
                    convertedRecord[headerIndex] = converter.getAsObjectWithOption(newRecord[headerIndex], option);
                } catch (ParseException e) {
                    logger.error("Failed to convert column '{}' value", headers[headerIndex], e);
                }
            }
        }

        return convertedRecord;
    }

    private List<ExternalDataStoreColumn> createDataStoreColumnDefinitions(List<Answer> answers) {
        List<ExternalDataStoreColumn> columns = new ArrayList<>();

        for (Answer answer : answers) {
            columns.add(dataStoreConvertService.convertToColumn(answer));
        }

        return columns;
    }

    private void onDataStoreChange(String dataStoreName) {
        // Reloads the entity by name with columns so observers see the stored state after the
        // change.
        ExternalDataStore dataStore = getByName(dataStoreName, "columns");

        onDataStoreChange(dataStore);
    }

    private void onDataStoreChange(ExternalDataStore dataStore) {

        for (IDataStoreChangeObservers listener : listeners) {
            listener.onDataStoreChanged(dataStore);
        }
    }

    /**
     * Finds Id for appropriate dataStore by name. <p> If dataStore doesn't exist - {@code null}
     * returned.
     *
     * @param dataStoreName
     *
     * @return datastore Id or {@code null}
     */
    @Override
    public Long findDataStoreIdByName(String dataStoreName) {
        return repository.findDataStoreIdByName(dataStoreName);
    }

    /**
     * @return map of DataStore's id and name which type is equal to {@code type}
     *
     * @see ExternalDataStoreType
     */
    @Override
    public Map<Long, String> findByType(ExternalDataStoreType type) {
        return repository.findByType(type);
    }

    @Override
    public List<StatisticsTableCell> getDataStoreStatistics(String selectedDataStoreName, List<String> answerCodes) {
        // Loads columns and the field schema with its answers eagerly before building the query.
        ExternalDataStore selectedDataStore = getByName(selectedDataStoreName, "columns", "fieldSchema", "fieldSchema.answers");

        // Each column name is wrapped in double quotes for the select list; passing through a
        // HashSet drops duplicates but leaves the order unspecified, which the counts do not
        // depend on since every column of each row is scanned.
        List<String> columns = new ArrayList<>(new HashSet<>(Collections2.transform(selectedDataStore.getColumns(), column -> {
            String columnName = column.getName();

            return "\"" + columnName + "\"";
        })));

        return getFieldsWithCursor(selectedDataStore, answerCodes, columns.toArray(new String[columns.size()]));
    }

    @Override
    public List<StatisticsTableCell> getClassificationStatistics(String dataStoreName, List<String> options, Answer answer) {
        // Reads the column named by the answer code as strings, then reports for each option the
        // share of values equal to it.
        List<String> columnValues = dataStoreAccessor.getColumnValues(dataStoreName, answer.getAnswerCode());

        return calculateOptionsPresence(options, columnValues);
    }

    private List<StatisticsTableCell> calculateOptionsPresence(List<String> options, List<String> columnValues) {
        // The result keeps the order of options, one cell per option.
        return options.stream().map(option -> calculatePrecense(option, columnValues)).collect(Collectors.toList());
    }

    private StatisticsTableCell calculatePrecense(String option, List<String> columnValues) {
        StatisticsTableCell emptyOccurrences = new StatisticsTableCell(option, ZERO_PERCENT_OCCURRENCES);

        // A null value list and an option that never occurs both give 0%, which also keeps an
        // empty list from dividing by zero.
        if (columnValues == null) {
            return emptyOccurrences;
        }

        double totalAnswersCount = columnValues.size() * 1.0d;
        // Counts exact equal matches, e.g. option yes appearing 3 times among 8 values.
        double occurrences = Collections.frequency(columnValues, option);

        if (occurrences == 0.0d) {
            return emptyOccurrences;
        }

        // 3 / 8 * 100 = 37.5, formatted with two decimals as 37.50%; DecimalFormat uses the
        // default locale's decimal separator.
        double percentage = ((occurrences / totalAnswersCount) * 100);

        return new StatisticsTableCell(option, new DecimalFormat("#0.00").format(percentage) + "%");
    }

    @Override
    public int updateDataStoreTable(String dataStoreName, String query, DataStoreAuditContext auditContext) {
        // Passes the query straight to the accessor and returns its count; no observers are
        // notified here.
        return dataStoreAccessor.updateDataStore(dataStoreName, query, auditContext);
    }

    /**
     * Gets statistic for all important fields in selected dataStore and builds {@link StatisticsTableCell} for it.
     *
     * @param dataStore
     * @param answerCodes nodeNames from tagged text
     *
     * @return list of {@link StatisticsTableCell} objects
     */
    private List<StatisticsTableCell> getFieldsWithCursor(ExternalDataStore dataStore, List<String> answerCodes, String... columnsNames) {
        // Selects the given columns from @This, e.g. select "a", "b" from @This; the store itself
        // is passed alongside to the accessor.
        String query = String.format("select %s from @This", StringUtils.join(columnsNames, ", "));

        // The extractor runs on the accessor's ResultSet; the lambda cannot throw SQLException, so
        // it is rethrown unchecked through sneakyThrow.
        return dataStoreAccessor.queryCustomExtract(dataStore, query, null, (rs) -> {
            try {
                return getStatisticsTableCells(answerCodes, rs);
            } catch (SQLException e) {
                throw sneakyThrow(e);
            }
        });
    }

    private List<StatisticsTableCell> getStatisticsTableCells(List<String> answerCodes, ResultSet rs) throws SQLException {
        // filledColumnsContent counts, per answer code, the rows in which any column holds that
        // code's tag; patterns holds the compiled regex for each code.
        Map<String, Integer> filledColumnsContent = new HashMap<>();
        Map<String, Pattern> patterns = new HashMap<>();

        int overallCount = 0;

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        // Repeated answer codes collapse into one key, so each code is counted once per row.
        for (String answerCode : answerCodes) {
            filledColumnsContent.put(answerCode, 0);
            patterns.put(answerCode, Pattern.compile(String.format(OPEN_NODE_PLACEHOLDER, answerCode)));
        }

        // For each row every answer code is checked against the row's columns, and overallCount
        // counts all rows scanned.
        while (rs.next()) {
            for (Entry<String, Integer> resultEntry : filledColumnsContent.entrySet()) {
                processContent(rs, filledColumnsContent, patterns, columnCount, resultEntry);
            }
            overallCount++;
        }

        return getStatisticsCountResult(filledColumnsContent, overallCount);
    }

    private void processContent(ResultSet rs, Map<String, Integer> filledColumnsContent, Map<String, Pattern> patterns, int columnCount,
                                Entry<String, Integer> resultEntry) throws SQLException {
        // Scans columns 1 to columnCount and stops at the first whose text holds the tag, so a row
        // adds at most 1 to a code's count however many columns match.
        for (int i = 0; i < columnCount; i++) {
            int rsIndex = i + START_INDEX_OFFSET;

            String extractedString = rs.getString(rsIndex);

            if (isContainsTags(extractedString, patterns.get(resultEntry.getKey()))) {
                // Overwriting the value of an existing key does not change the map's structure, so
                // the enclosing iteration over entrySet goes on, and the entry then holds the new
                // count.
                filledColumnsContent.put(resultEntry.getKey(), resultEntry.getValue() + START_INDEX_OFFSET);

                break;
            }
        }
    }

    private boolean isContainsTags(String taggedText, Pattern pattern) {

        // Null and empty text count as no tag; find looks for the tag anywhere in the text.
        return (!StringUtils.isEmpty(taggedText) && pattern.matcher(taggedText).find());
    }

    /**
     * Calculates for each field the percentage of dataStore records that contain it.
     *
     * @param recordsCounts map of {@code column name} to {@code actual records count with the value}
     * @param recordsCount total records count in the dataStore
     *
     * @return list of {@link StatisticsTableCell} objects
     */
    private List<StatisticsTableCell> getStatisticsCountResult(Map<String, Integer> recordsCounts, Integer recordsCount) {
        // One cell per answer code, in HashMap iteration order.
        List<StatisticsTableCell> result = new ArrayList<>();

        for (Entry<String, Integer> entry : recordsCounts.entrySet()) {
            if (entry != null) {
                result.add(new StatisticsTableCell(entry.getKey(), getPercentageForFields(entry.getValue(), recordsCount)));
            }
        }

        return result;
    }

    private String getPercentageForFields(Integer fieldRecordsCount, Integer fullRecordsCount) {
        if (fullRecordsCount != null && fullRecordsCount > 0) {
            // Both values have scale 0 and divide keeps the dividend's scale, so the result is a
            // whole percent rounded half up: 1 of 3 gives 33%, 2 of 3 gives 67%.
            BigDecimal percentage = BigDecimal.valueOf(fieldRecordsCount).multiply(BigDecimal.valueOf(100))
                                              .divide(BigDecimal.valueOf(fullRecordsCount), RoundingMode.HALF_UP);

            return String.valueOf(percentage) + '%';
        } else {

            // With no rows each field reports 0% instead of dividing by zero.
            return ZERO_PERCENT_OCCURRENCES;
        }
    }

    @Override
    public List<ExternalDataStore> findDataStoresWithoutArchive() {
        return repository.findDataStoresWithoutArchive();
    }

    @Override
    public List<String> findAllDataStoreNames() {
        return repository.findAllDataStoreNames();
    }

    /**
     * Loads values of {@code parameterNames} from given configuration {@code dataStoreIds}
     *
     * @param dataStoreIds
     * @param parameterNames
     *
     * @return returns map parameter name to data store id to value
     */
    @Override
    public Map<String, Map<Long, String>> loadValuesFromConfigurationDataStores(Set<Long> dataStoreIds, Set<String> parameterNames) {
        // Rows are parameter names and columns are store ids; rowMap then gives parameter to store
        // id to value.
        Table<String, Long, String> valueTable = HashBasedTable.create();

        for (Long dataStoreId : dataStoreIds) {
            // getById is called with no eager attributes.
            ExternalDataStore dataStore = getById(dataStoreId);

            List<String> columnNames = dataStore.getColumnNames();

            // Only columns that are also requested parameters are read.
            columnNames.retainAll(parameterNames);

            String[] columnNamesArray = columnNames.toArray(new String[columnNames.size()]);

            // Limit 1 takes only the first record the accessor returns.
            List<Map<String, String>> values = getSortedByIdColumnValues(dataStore, 1, columnNamesArray);

            if (!values.isEmpty()) {
                Map<String, String> firstRecordValues = values.get(0);

                for (Entry<String, String> entry : firstRecordValues.entrySet()) {
                    String columnName = entry.getKey();
                    String value = entry.getValue();

                    // E.g. stores 5 and 7 with timeout values 30 and 60 give {timeout={5=30,
                    // 7=60}}; a store with no records adds nothing.
                    valueTable.put(columnName, dataStoreId, value);
                }
            }
        }

        return valueTable.rowMap();
    }

    /***
     *
     * @param dataStoreIds
     * @return map of dataStore id to record db id
     */
    @Override
    public Map<Long, Long> loadRecordIdsForConfigurationDataStores(Collection<Long> dataStoreIds) {
        Map<Long, Long> res = new HashMap<>();

        for (Long id : dataStoreIds) {
            // Each store id maps to the smallest row id the accessor finds for the store's name.
            String name = getById(id).getName();

            Long recordId = dataStoreAccessor.getMinIdRecord(name);

            res.put(id, recordId);
        }

        return res;
    }

    @Override
    public Long loadRecordIdForConfigurationDataStore(Long dataStoreId) {
        // Delegates with a one-element list and returns that store's entry.
        Map<Long, Long> singleRecordIndex = loadRecordIdsForConfigurationDataStores(Collections.singletonList(dataStoreId));

        return singleRecordIndex.get(dataStoreId);
    }

    @Override
    public SetMultimap<Long, String> loadDataStoreColumnNames(ExternalDataStoreType type) {
        return repository.loadDataStoreColumnNames(type);
    }

    @Override
    public void removeDataStoreColumns(String dataStoreName, Set<String> columnNames, String userName) {
        // Loaded without eager attributes; the field schema and its answers are read through the
        // entity afterwards.
        ExternalDataStore dataStore = getByName(dataStoreName);

        List<Answer> answers = dataStore.getFieldSchema().getAnswers();
        // Works on a copy first so both the old and the new answer lists can be given to the
        // structure update.
        List<Answer> filteredAnswers = new ArrayList<>(answers);

        removeAnswers(filteredAnswers, columnNames);

        // Nothing is done when no answer code matched a requested column name.
        if (filteredAnswers.size() < answers.size()) {
            DataStoreStructureUpdateConfigurations update = new DataStoreStructureUpdateConfigurations(answers, filteredAnswers,
                                                                                                      dataStoreConvertService);

            DataStoreAuditContext auditContext = new DataStoreAuditContext(userName, "Data store column removal");

            List<ExternalDataStore> dataStoresToUpdate = Collections.singletonList(dataStore);
            List<String> errors = new ArrayList<>();
            // The table structure is changed before the answer list itself is edited; failures are
            // collected in errors.
            fieldSchemaService.updateDataStoreStructure(dataStoresToUpdate, update, errors, auditContext);

            // Then the same answers are removed from the schema's own list and the rest renumbered
            // from 1, e.g. A, B, C minus B leaves A=1, C=2, before the schema is saved.
            removeAnswers(answers, columnNames);
            numerateAnswers(answers);

            fieldSchemaService.save(dataStore.getFieldSchema());
        }
    }

    @Override
    public ExternalDataStore createDataStoreFromFile(ExternalDataStoreContextDTO externalDataStoreContext) throws Exception {
        InputStream dataInputStream = externalDataStoreContext.getFileResource();

        // The file is read as UTF-8 text.
        InputStreamReader streamReader = new InputStreamReader(dataInputStream, Charsets.UTF_8);

        try (CSVReader reader = new EmptyRowsSkippingCsvReader(streamReader, null, ',', '"', '\0', true)) {
            // The first row read is taken as the header row.
            String[] headers = reader.readNext();
            // Training sets get tagged_text_hash and train_status headers appended when missing,
            // e.g. [id, tagged_text] becomes [id, tagged_text, tagged_text_hash, train_status].
            if (externalDataStoreContext.getExternalDataStoreType() == ExternalDataStoreType.TRAINING_SET) {
                headers = getUpdatedHeaders(headers, "tagged_text_hash");
                headers = getUpdatedHeaders(headers, "train_status");
            }

            // The field schema is built from the final header list, so the added columns get
            // answers too.
            FieldSchema fieldScheme = fieldSchemaService.buildFieldSchemaByDataStoreHeaders(externalDataStoreContext.getDataStoreName(),
                                                                                            headers);

            ExternalDataStore dataStore = new ExternalDataStore(externalDataStoreContext.getExternalDataStoreType());
            dataStore.setName(externalDataStoreContext.getDataStoreName());
            dataStore.setDescription(externalDataStoreContext.getDescription());

            // The store and its table are created through createDataStore before any data row is
            // read.
            dataStore = createDataStore(dataStore, fieldScheme.getId(), externalDataStoreContext.getAuditContext());
            logger.info("Created data store '{}'", dataStore.getName());

            List<Object[]> values = new ArrayList<>();

            String[] next;
            while ((next = reader.readNext()) != null) {
                // Each training row gets its hash and NEW status; continuing the example, [1, t]
                // becomes [1, t, md5 of t] and then [1, t, md5 of t, NEW].
                if (externalDataStoreContext.getExternalDataStoreType() == ExternalDataStoreType.TRAINING_SET) {
                    next = getUpdatedNext(headers, next);
                    next = getUpdatedNextWithTrainingStatus(headers, next);
                }
                // All rows are buffered in memory and appended in one call.
                values.add(next);
            }
            // The audit comment is set only after table creation, so only the append carries it.
            externalDataStoreContext.getAuditContext().setComment("Adding data from file " + externalDataStoreContext.getDataStoreName());
            appendData(dataStore, headers, values, externalDataStoreContext.getAuditContext());

            logger.info("Added {} records to data store '{}'", values.size(), dataStore.getName());

            return dataStore;
        }
    }

    private String[] getUpdatedHeaders(String[] headers, String columnName) {
        // Appends columnName as a new last header when no header equals it exactly; otherwise the
        // same array is returned.
        String hashHeader = Arrays.stream(headers).filter(s -> s.equals(columnName)).findFirst().orElse(null);

        if (hashHeader == null) {
            String[] newHeaders = new String[headers.length + 1];
            System.arraycopy(headers, 0, newHeaders, 0, headers.length);

            newHeaders[headers.length] = columnName;

            return newHeaders;
        }
        return headers;
    }

    private String[] getUpdatedNext(String[] headers, String[] next) {
        // Finds the tagged_text column; a row from a file without it is returned unchanged.
        int indexOfTaggedTextColumn = -1;
        boolean isChanged = false;

        for (int i = 0; i < headers.length; i++) {
            if (Objects.equals(headers[i], "tagged_text")) {
                indexOfTaggedTextColumn = i;
                isChanged = true;
                break;
            }
        }
        if (isChanged) {
            String taggedText = next[indexOfTaggedTextColumn];
            // MD5 of the tagged text as lowercase hex.
            String hash = DigestUtils.md5Hex(taggedText);
            int indexOfTaggedTextHashColumn = 0;
            isChanged = false;
            // The hash column is found by name; for rows from createDataStoreFromFile it is
            // present because getUpdatedHeaders added it before any row is read.
            for (int i = 0; i < headers.length; i++) {
                if (Objects.equals(headers[i], "tagged_text_hash")) {
                    indexOfTaggedTextHashColumn = i;
                    isChanged = true;
                    break;
                }
            }

            if (isChanged) {
                // The row is widened by one slot and the hash written at the hash column's index,
                // overwriting any value there when the file already had that column.
                String[] newNext = new String[next.length + 1];
                System.arraycopy(next, 0, newNext, 0, next.length);

                newNext[indexOfTaggedTextHashColumn] = hash;
                return newNext;
            }
            return next;
        }
        return next;
    }

    private String[] getUpdatedNextWithTrainingStatus(String[] headers, String[] next) {
        int indexOfTrainingStatusColumn = -1;

        for (int i = 0; i < headers.length; i++) {
            if (Objects.equals(headers[i], "train_status")) {
                indexOfTrainingStatusColumn = i;
                break;
            }
        }

        // A row shorter than the headers gets one slot added for the status; otherwise the status
        // column is overwritten in place, so any existing train_status value becomes NEW.
        if (headers.length != next.length) {
            String[] newNext = new String[next.length + 1];
            System.arraycopy(next, 0, newNext, 0, next.length);

            newNext[indexOfTrainingStatusColumn] = "NEW";
            return newNext;
        } else {
            next[indexOfTrainingStatusColumn] = "NEW";
        }
        return next;
    }

    private void numerateAnswers(List<Answer> answers) {
        for (int i = 0; i < answers.size(); i++) {
            // Sequence numbers are 1-based and follow list order.
            answers.get(i).setSequenceNumber(i + 1);
        }
    }

    private long insertRow(ExternalDataStore dataStore, String[] headers, Object[] values, DataStoreAuditContext auditContext) {
        long id = dataStoreAccessor.insertRow(dataStore, headers, values, auditContext);

        // Observers get the store reloaded by name after the insert, then the new row id is
        // returned.
        onDataStoreChange(dataStore.getName());

        return id;
    }

    private void removeAnswers(List<Answer> answers, Set<String> answerCodes) {
        // Removes in place every answer whose code is in the set.
        answers.removeIf(answer -> answerCodes.contains(answer.getAnswerCode()));
    }

    private List<Map<String, String>> convertValues(ExternalDataStore dataStore, List<Map<String, Object>> columnValuesMap) {
        List<Map<String, String>> result = new ArrayList<>(columnValuesMap.size());

        List<Answer> answers = dataStore.getFieldSchema().getAnswers();
        // Options are looked up by column name for each value's conversion.
        Map<String, String> answerOptionsMap = AnswerUtils.getAnswerOptionsMap(answers);

        for (Map<String, Object> row : columnValuesMap) {
            Map<String, String> convertedRow = new HashMap<>(row.size());

            for (Entry<String, Object> entry : row.entrySet()) {
                String columnName = entry.getKey();
                Object value = entry.getValue();

                try {
                    // Each value is turned into text by its column's type; on a ParseException the
                    // error is logged and the column is left out of that row's map, unlike
                    // convertRecord, which leaves a null.
                    DataStoreColumnType type = dataStore.getColumnByName(columnName).getType();
                    String convertedString = dataStoreConvertService.convertObjectToString(value, type, answerOptionsMap.get(columnName));

                    convertedRow.put(columnName, convertedString);
                } catch (ParseException e) {
                    logger.error("Failed to convert value", e.getMessage());
                }
            }

            result.add(convertedRow);
        }

        return result;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown as
        // is; callers write throw sneakyThrow(e) only to satisfy the compiler, since the method
        // never returns.
        throw (T) thrown;
    }

    /**
     * Contains information about {@code value} of {@code node} occurrences in the whole dataStore
     */
    public static class StatisticsTableCell {

        /**
         * Title is the answer code or option; value is a percentage string such as 33% or 37.50%.
         */
        private final String title;
        private final String value;

        StatisticsTableCell(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }
}
