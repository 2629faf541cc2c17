/*
 * Declares operations on training-set data stores. It counts all, unique, status-filtered and
 * evaluated records, lists new hashes and reads tagged text in batches. It updates a training
 * set's structure from the entity, or its structure and data from a row id, with an optional
 * training set type. It also resets the train status, records appended data against the earlier
 * record count and reports a status string.
 */
package com.zallero.requester.service.datastore;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;

import java.util.List;
import java.util.Set;

public interface ITrainingSetService {

    Integer countRecords(String trainingSet);

    Integer countUniqueRecords(String trainingSet);

    Integer countUniqueRecordsWithStatus(String trainingSet, String status);

    Integer countEvaluatedRecords(String trainingSet);

    Set<String> getUniqueNewHashes(String tableName);

    /**
     * Reads tagged text one batch at a time, using limit as the batch size and batchIndex to pick
     * the batch.
     */
    List<String> getTaggedText(String tableName, long limit, long batchIndex);

    ExternalDataStore updateTrainingSetStructure(ExternalDataStore externalDataStore);

    ExternalDataStore updateTrainingSetStructureAndData(String rowId, DataStoreAuditContext auditContext);

    /**
     * Same as the overload above, but with an explicit training set type.
     */
    ExternalDataStore updateTrainingSetStructureAndData(String rowId, long trainingSetType,
                                                        DataStoreAuditContext auditContext);

    void resetTrainStatus(String rowId, DataStoreAuditContext auditContext);

    /**
     * Takes the record count from before the append, so this must be called with the count
     * captured before the new data was added.
     */
    void updateAppendedTrainingSetData(ExternalDataStore externalDataStore,
                                       long originalNumOfRecords, DataStoreAuditContext auditContext);

    String getTrainingSetStatus(String oldTableName);
}
