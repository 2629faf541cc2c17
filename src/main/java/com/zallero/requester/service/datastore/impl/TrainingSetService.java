/*
 * Maintains training-set data stores: it counts and reads rows by train status and text hash,
 * makes sure the table has the training columns, and fills those columns with a status and an MD5
 * hash of each row's tagged text. The structure-and-data entry points first create or update the
 * store with the TrainingSetQuery.trainingHeaders columns. They then rename the tagged answer's
 * column to tagged_text when that field is missing, and only after that compute hashes, because
 * hashing looks up the tagged_text column. Queries refer to the table through the @This token
 * handed to dataStoreService.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.automation.exception.NotFoundException;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ITrainingSetService;
import com.zallero.requester.service.datastore.constant.TrainingSetQuery;
import com.zallero.requester.service.datastore.util.TrainingSetUtil;
import com.zallero.requester.service.datastore.utils.DataStoreUtil;
import com.zallero.requester.util.extraction.TextAggregationProcessor;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TrainingSetService implements ITrainingSetService {

    private static final Logger logger = LoggerFactory.getLogger(TrainingSetService.class);

    private final IExternalDataStoreService dataStoreService;
    private final ICreateDataStoreService createDataStoreService;
    private final DataStoreAccessor dataStoreAccessor;
    private final IFieldSchemaService fieldSchemaService;

    @Autowired
    public TrainingSetService(IExternalDataStoreService dataStoreService, ICreateDataStoreService createDataStoreService, DataStoreAccessor dataStoreAccessor, IFieldSchemaService fieldSchemaService) {
        this.dataStoreService = dataStoreService;
        this.createDataStoreService = createDataStoreService;
        this.dataStoreAccessor = dataStoreAccessor;
        this.fieldSchemaService = fieldSchemaService;
    }

    @Override
    public Integer countRecords(String dataStoreName) {
        return executeGetCountQuery(dataStoreName, "SELECT COUNT(*) FROM @This");
    }

    @Override
    public Integer countUniqueRecords(String dataStoreName) {
        return countUniqueRecordsWithStatus(dataStoreName, null);
    }

    @Override
    public Integer countUniqueRecordsWithStatus(String dataStoreName, String status) {
        if (status == null) {
            return executeGetCountQuery(dataStoreName,
                    "SELECT COUNT(DISTINCT tagged_text_hash) FROM @This");
        }
        // escape quotes so the status stays a single SQL string literal
        return executeGetCountQuery(dataStoreName,
                String.format("SELECT COUNT(DISTINCT tagged_text_hash) FROM @This WHERE train_status='%s'",
                        status.replace("'", "''")));
    }

    /**
     * Counts distinct hashes among rows in PRODUCTION status.
     */
    @Override
    public Integer countEvaluatedRecords(String dataStoreName) {
        return executeGetCountQuery(dataStoreName,
                "SELECT COUNT(DISTINCT tagged_text_hash) FROM @This WHERE train_status='PRODUCTION'");
    }

    /**
     * Returns the distinct hashes of rows still marked NEW.
     */
    @Override
    public Set<String> getUniqueNewHashes(String dataStoreName) {
        Set<String> existingHashes = new HashSet<>();

        List<Object[]> rows = dataStoreService.query(dataStoreName,
                "SELECT DISTINCT tagged_text_hash FROM @This WHERE train_status='NEW'");

        for (Object[] row : rows) {
            existingHashes.add(row[0].toString());
        }
        return existingHashes;
    }

    /**
     * Pages through distinct hash and text pairs of NEW rows with LIMIT and OFFSET. Pairs with a
     * null text are dropped afterwards, so a page can hold fewer than limit entries.
     */
    @Override
    public List<String> getTaggedText(String dataStoreName, long limit, long offset) {
        List<String> existingTaggedTexts = new ArrayList<>();

        List<Object[]> rows = dataStoreService.query(dataStoreName,
                String.format("SELECT DISTINCT tagged_text_hash,tagged_text FROM @This WHERE train_status='NEW' LIMIT %s OFFSET %s",
                        limit, offset));

        for (Object[] row : rows) {
            if (row[1] != null) {
                existingTaggedTexts.add(row[1].toString());
            }
        }
        return existingTaggedTexts;
    }

    /**
     * Does nothing when the store already has a tagged_text field or no tagged answer is found.
     * Otherwise it renames the table column first, then the model column and the answer's code and
     * text, and saves the store and its field schema so that table and model names stay in step.
     */
    @Override
    @Transactional
    public ExternalDataStore updateTrainingSetStructure(ExternalDataStore dataStore) {
        if (!TrainingSetUtil.isAlreadyHaveTaggedTextField(dataStore)) {
            Answer taggedAnswer = TrainingSetUtil.getTaggedAnswer(dataStore);
            if (taggedAnswer != null) {
                String oldColumnName = taggedAnswer.getAnswerCode();
                String newColumnName = "tagged_text";

                String query = String.format("ALTER TABLE @This RENAME COLUMN %s TO %s",
                        oldColumnName, newColumnName);
                DataStoreAuditContext auditContext =
                        new DataStoreAuditContext("Automation Service",
                                "Replace _tagged column to tagged_text");

                dataStoreService.updateDataStoreTable(dataStore.getName(), query, auditContext);
                dataStore.getColumnByName(oldColumnName).setName(newColumnName);
                taggedAnswer.setAnswerCode(newColumnName);
                taggedAnswer.setAnswer(newColumnName);
                // The instance returned by save is used from here on, and its field schema is
                // saved separately.
                dataStore = dataStoreService.save(dataStore);
                fieldSchemaService.save(dataStore.getFieldSchema());
            }
        }
        return dataStore;
    }

    @Override
    @Transactional
    public ExternalDataStore updateTrainingSetStructureAndData(String dataStoreName, DataStoreAuditContext auditContext) {
        // The structure comes first so that hashing can find the tagged_text column.
        ExternalDataStore dataStore = updateTrainingSetStructure(dataStoreName, auditContext);
        updateTrainingSetData(dataStore, auditContext);
        return dataStore;
    }

    @Override
    @Transactional
    public ExternalDataStore updateTrainingSetStructureAndData(String dataStoreName, long appendedRecordsSize, DataStoreAuditContext auditContext) {
        ExternalDataStore dataStore = updateTrainingSetStructure(dataStoreName, auditContext);
        updateAppendedTrainingSetData(dataStore, appendedRecordsSize, auditContext);
        return dataStore;
    }

    /**
     * Has no WHERE clause, so every row is marked NEW.
     */
    @Override
    public void resetTrainStatus(String dataStoreName, DataStoreAuditContext auditContext) {
        String query = String.format("UPDATE @This SET %s='%s'",
                "train_status", "NEW");
        dataStoreService.updateDataStoreTable(dataStoreName, query, auditContext);
    }

    /**
     * Treats the appendedRecordsSize rows with the highest ids as the appended ones; for example,
     * a size of 3 rehashes only the three largest ids.
     */
    @Override
    public void updateAppendedTrainingSetData(ExternalDataStore dataStore, long appendedRecordsSize, DataStoreAuditContext auditContext) {
        String idColumnName = dataStoreAccessor.getIdColumnName(dataStore.getName());
        String selectAllAppended = String.format("SELECT * FROM @This ORDER BY %s DESC limit %s", idColumnName, appendedRecordsSize);
        updateData(dataStore, selectAllAppended, auditContext);
    }

    @Override
    @Transactional(readOnly = true)
    public String getTrainingSetStatus(String dataStoreName) {
        return trainingSetStatus(dataStoreName);
    }

    /**
     * Reads the first cell of the first row as the count. Any failure, including an empty result
     * or a non-numeric value, is logged and turned into 0, so a 0 does not tell an empty store
     * from an error.
     */
    private Integer executeGetCountQuery(String dataStoreName, String query) {
        try {
            List<Object[]> result = dataStoreService.query(dataStoreName, query);
            return Integer.valueOf(result.get(0)[0].toString());
        } catch (Exception e) {
            logger.error("Error during execute get count query.", e);
            return 0;
        }
    }

    /**
     * With a tagged_text column, only its cleaned text is hashed, and its position in the column
     * list is shifted by one to match the row. Without that column, the values after the id and
     * before the last skipColumnsCount columns are joined, with nulls as empty. For example, [7,
     * a, null, b, NEW, h] with skip 2 hashes "ab". The result is the 32-character hex MD5.
     */
    private String generateHashForRow(ExternalDataStore dataStore, Object[] row, int skipColumnsCount) {
        ExternalDataStoreColumn column = dataStore.getColumnByName("tagged_text");
        String taggedText;
        if (column != null) {
            int index = dataStore.getColumns().indexOf(column);
            // the first value of the row is the record id
            Object value = row[index + 1];
            taggedText = value == null ? "" : value.toString();
            taggedText = TextAggregationProcessor.cleanDynamicAttributesFromTaggedText(taggedText);
        } else {
            taggedText = Joiner.on("")
                    .useForNull("")
                    .join(Arrays.asList(row)
                            .subList(1, row.length - skipColumnsCount));
        }
        return DigestUtils.md5Hex(taggedText);
    }

    /**
     * Requests every training header as a text column, then applies the tagged_text rename to the
     * returned store.
     */
    private ExternalDataStore updateTrainingSetStructure(String dataStoreName, DataStoreAuditContext auditContext) {
        Map<String, DataStoreColumnType> columns = DataStoreUtil.mapColumnTypeToTextColumnType(
                Arrays.asList(TrainingSetQuery.trainingHeaders));
        ExternalDataStore dataStore = createDataStoreService.createOrUpdateDataStore(dataStoreName, columns,
                ExternalDataStoreType.TRAINING_SET, auditContext);
        dataStore = updateTrainingSetStructure(dataStore);
        return dataStore;
    }

    private void updateTrainingSetData(ExternalDataStore dataStore, DataStoreAuditContext auditContext) {
        updateData(dataStore, "SELECT * FROM @This", auditContext);
    }

    /**
     * Ids and value pairs are built in the same order so that updateRows can match them by index.
     * Each selected row is set to NEW with its fresh hash, and the pair matches trainingHeaders by
     * position.
     */
    private void updateData(ExternalDataStore dataStore, String query, DataStoreAuditContext auditContext) {
        List<Object[]> rows = dataStoreService.query(dataStore.getName(), query);
        List<Long> ids = new ArrayList<>(rows.size());
        List<String[]> values = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Long id = Long.valueOf(row[0].toString());
            ids.add(id);
            String hash = generateHashForRow(dataStore, row, TrainingSetQuery.trainingHeaders.length);
            String[] trainingValues = new String[]{
                    "NEW",
                    hash
            };
            values.add(trainingValues);
        }
        dataStoreService.updateRows(dataStore, ids, TrainingSetQuery.trainingHeaders,
                values, auditContext);
    }

    /**
     * A missing store throws NotFoundException, while a failure reading train_status is logged and
     * gives null.
     */
    private String trainingSetStatus(String dataStoreName) {
        ExternalDataStore dataStore = Optional.ofNullable(dataStoreService.getByName(dataStoreName))
                .orElseThrow(() -> new NotFoundException("Can't fine training set with name: " + dataStoreName));
        List<Map<String, String>> columnValues;
        try {
            columnValues = dataStoreService.getColumnValues(dataStore, "train_status");
        } catch (Exception e) {
            logger.error("Can not get train_status value from: " + dataStoreName, e);
            return null;
        }
        return extractStatusValue(columnValues);
    }

    /**
     * Takes train_status from the first returned map only; null or empty input gives null.
     */
    private String extractStatusValue(List<Map<String, String>> columnValues) {
        if (columnValues == null || columnValues.isEmpty()) {
            return null;
        }
        return columnValues.get(0).get("train_status");
    }
}
