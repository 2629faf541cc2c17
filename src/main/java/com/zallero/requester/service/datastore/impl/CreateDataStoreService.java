/*
 * Creates a data store and its field schema, or adds new columns to an existing data store and to
 * every data store sharing its schema. Every overload funnels into the Map-based
 * createOrUpdateDataStore, which validates the names, looks the store up by name and then creates
 * or updates it. Updating drops names already present as schema answer codes, appends answers for
 * the rest, applies the old-to-new change through fieldSchemaService, and saves the schema only if
 * no errors were collected. The class is transactional, so a thrown RuntimeException rolls the
 * work back.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.zallero.requester.service.datastore.utils.DataStoreUtil;
import com.dorsadex.utils.datastore.DataStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CreateDataStoreService implements ICreateDataStoreService {

    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private IFieldSchemaService fieldSchemaService;
    @Autowired
    private IDataStoreConvertService convertService;
    @Autowired
    private IDataStoreAccessor dataStoreAccessor;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ExternalDataStore createOrUpdateDataStore(String dataStoreName, String dataStoreDescription, java.util.List<String> columnNames, ExternalDataStoreType type, DataStoreAuditContext auditContext) {
        return createOrUpdateDataStore(dataStoreName, dataStoreDescription, DataStoreUtil.mapColumnTypeToTextColumnType(columnNames), type, auditContext);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ExternalDataStore createOrUpdateDataStore(String dataStoreName, List<String> columnNames, ExternalDataStoreType type, DataStoreAuditContext auditContext) {
        return createOrUpdateDataStore(dataStoreName, null, DataStoreUtil.mapColumnTypeToTextColumnType(columnNames), type, auditContext);
    }

    @Override
    public ExternalDataStore createOrUpdateDataStore(String dataStoreName, String dataStoreDescription, Map<String, DataStoreColumnType> columns, ExternalDataStoreType type, DataStoreAuditContext auditContext) {
        // Column names are checked before the data store name, and both checks happen before any
        // lookup or write.
        if (!isColumnsValid(columns))
            throw new RuntimeException("Invalid column name");
        // Any positive result from the name validator is treated as invalid.
        if (DataStoreUtils.validateDataStoreName(dataStoreName) > 0)
            throw new RuntimeException("Invalid datastore name");

        // Loaded together with its field schema, which updateDataStore reads and modifies.
        ExternalDataStore dataStore = dataStoreService.getByName(dataStoreName, "fieldSchema");
        if (dataStore == null) {
            // The result of creation is returned as is, without being read again.
            dataStore = createDataStore(dataStoreName, dataStoreDescription, columns, type, auditContext);
        } else {
            updateDataStore(columns, dataStore, auditContext);
            // Read again with its columns as stored, new ones included, for the caller to append to.
            dataStore = dataStoreService.getByName(dataStoreName, "columns", "fieldSchema");
        }
        return dataStore;
    }

    @Override
    public ExternalDataStore createOrUpdateDataStore(String dataStoreName, Map<String, DataStoreColumnType> columns, ExternalDataStoreType type, DataStoreAuditContext auditContext) {
        return createOrUpdateDataStore(dataStoreName, null, columns, type, auditContext);
    }

    @Override
    public ExternalDataStore createOrUpdateTrainingDataStore(String dataStoreName, String description, Map<String, String> columns, DataStoreAuditContext auditContext) {
        // Each value must be the exact name of a DataStoreColumnType constant, otherwise valueOf
        // throws and nothing is created.
        Map<String, DataStoreColumnType> columnTypeMap = columns.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> DataStoreColumnType.valueOf(e.getValue())));
        return createOrUpdateDataStore(dataStoreName, description, columnTypeMap, ExternalDataStoreType.TRAINING_SET, auditContext);
    }

    @Override
    public void executeQuery(String query) {
        // Runs the raw statement through JdbcTemplate.execute and throws if the data store
        // connection is disabled.
        getJdbcTemplate().execute(query);
    }

    @Override
    public void addColumns(Long dataStoreId, Set<String> columnNames, DataStoreAuditContext auditContext) {
        // Every column added by name alone gets the TEXT type.
        Map<String, DataStoreColumnType> columns = new HashMap<>();

        for (String columnName : columnNames) {
            columns.put(columnName, DataStoreColumnType.TEXT);
        }
        addColumns(dataStoreId, columns, auditContext);
    }


    @Override
    public void addColumns(Long dataStoreId, Map<String, DataStoreColumnType> columns, DataStoreAuditContext auditContext) {
        ExternalDataStore dataStore = dataStoreService.getById(dataStoreId);
        // The existing columns are merged with the new ones. updateDataStore then removes every
        // name that matches an existing answer code, so an existing column keeps its old type. For
        // example, with answers a and b, adding b:NUMBER and c:TEXT leaves only c to be created.
        Map<String, DataStoreColumnType> columnIndex = dataStore.getColumnTypeMap();
        columnIndex.putAll(columns);
        updateDataStore(columnIndex, dataStore, auditContext);
    }

    /**
     * An empty map passes, and the first invalid name fails the whole map.
     */
    private boolean isColumnsValid(Map<String, DataStoreColumnType> columns) {

        for (String name : columns.keySet())
            if (DataStoreUtils.validateColumnName(name) != DataStoreUtils.ColumnValidationResult.VALID)
                return false;
        return true;
    }

    private JdbcTemplate getJdbcTemplate() {
        // Checked on each call, so disabling the accessor makes later queries fail with this
        // exception.
        if (!dataStoreAccessor.isEnabled()) {
            throw new RuntimeException("Connection to data stores is not configured");
        }
        return dataStoreAccessor.getJdbcTemplateDS();
    }


    private ExternalDataStore createDataStore(String dataStoreName, String dataStoreDescription, Map<String, DataStoreColumnType> columns, ExternalDataStoreType type, DataStoreAuditContext auditContext) {
        // The schema is built first because the new data store is linked to it by the schema id.
        FieldSchema fieldSchema = fieldSchemaService.buildFieldSchemaByDataStoreColumns(dataStoreName, columns);
        ExternalDataStore dataStore = new ExternalDataStore(type);
        dataStore.setName(dataStoreName);
        dataStore.setDescription(dataStoreDescription);
        return dataStoreService.createDataStore(dataStore, fieldSchema.getId(), auditContext);
    }

    private void updateDataStore(Map<String, DataStoreColumnType> columns, ExternalDataStore dataStore, DataStoreAuditContext auditContext) {
        // A null or empty column map makes this a no-op, and nothing is saved.
        FieldSchema fieldSchema = dataStore.getFieldSchema();

        List<Answer> fieldSchemaAnswers = fieldSchema.getAnswers();
        if (columns != null && !columns.isEmpty()) {
            // This removes entries from the caller's map, so afterwards it holds only the names
            // that are new to the schema.
            removeExistingColumns(columns, fieldSchemaAnswers);
            // A snapshot is taken before addAll changes the schema's list in place; without it,
            // the old and new answer lists would be the same object.
            List<Answer> oldAnswer = new ArrayList<>(fieldSchemaAnswers);
            // Receives the answer count before the new answers are appended.
            List<Answer> newAnswers = fieldSchemaService.createAnswers(columns, fieldSchemaAnswers.size());
            fieldSchemaAnswers.addAll(newAnswers);
            DataStoreStructureUpdateConfigurations dataStoreStructureUpdateConfigurations = new DataStoreStructureUpdateConfigurations(oldAnswer, fieldSchemaAnswers, convertService);
            ArrayList<String> errors = new ArrayList<>();
            // The change is applied to every data store that uses this field schema, not only the
            // one being updated.
            List<ExternalDataStore> dataStores = fieldSchemaService.getDataStoresByFieldScheme(fieldSchema);
            fieldSchemaService.updateDataStoreStructure(dataStores, dataStoreStructureUpdateConfigurations, errors, auditContext);
            // Errors are collected, not thrown one at a time. If any exist, they are joined into
            // one exception before save, so the schema change is not persisted.
            if (!errors.isEmpty())
                throw new RuntimeException(StringUtils.join(errors, ",\n"));

            fieldSchemaService.save(fieldSchema);
        }
    }

    /*
     * Remove columns that had already been added to this data store
     */
    private void removeExistingColumns(Map<String, DataStoreColumnType> columns, List<Answer> fieldSchemaAnswers) {
        // If every name matches an answer code, the map ends up empty and createAnswers receives
        // no columns.
        for (Answer answer : fieldSchemaAnswers) {
            columns.remove(answer.getAnswerCode());
        }
    }
}
