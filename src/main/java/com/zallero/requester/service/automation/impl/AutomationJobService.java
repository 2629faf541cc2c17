/*
 * Keeps job records for automation training in the external data store "WFML_Job_Data", where a
 * status column marks each job as PREPARING or IN_PROGRESS. One path deletes every PREPARING
 * record. Another path, under a distributed lock per campaign, looks for an active record for a
 * campaign and inserts a new PREPARING one only when none exists, returning its id or -1. A third
 * path deletes one record by id through a retry template, and every write carries an audit context
 * naming the automation service.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.automation.IAutomationJobService;
import com.zallero.requester.service.automation.constant.JobStatus;
import com.zallero.requester.service.datastore.impl.DataStoreAccessor;
import com.zallero.requester.service.datastore.impl.ExternalDataStoreService;
import com.dorsadex.service.hazelcast.DistributedLocks;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationJobService implements  IAutomationJobService {

    private static final Logger logger = LoggerFactory.getLogger(AutomationJobService.class);

    /**
     * Loads rows by criteria and inserts or deletes rows; deletions address the data store by name
     * and the rows by id strings.
     */
    private final DataStoreAccessor dataStoreAccessor;
    private final ExternalDataStoreService externalDataStoreService;
    /**
     * Serialises the check-and-create step per original campaign UUID, so two callers cannot both
     * see no active job and both insert one.
     */
    private final DistributedLocks distributedLocks;
    /**
     * Chosen by the qualifier "automationRecordRemoveRetry"; how often and on which failures it
     * retries is set where that bean is defined.
     */
    private final RetryTemplate retryTemplate;


    @Autowired
    public AutomationJobService(DataStoreAccessor dataStoreAccessor,
                                ExternalDataStoreService externalDataStoreService,
                                DistributedLocks distributedLocks,
                                @Qualifier("automationRecordRemoveRetry") RetryTemplate retryTemplate) {
        this.dataStoreAccessor = dataStoreAccessor;
        this.externalDataStoreService = externalDataStoreService;
        this.distributedLocks = distributedLocks;
        this.retryTemplate = retryTemplate;
    }

    @Transactional
    @Override
    public void cleanAutomationJobsInPreparingStatus() {
        // If the data store is missing (null), the cleanup is skipped and nothing is logged.
        ExternalDataStore externalDataStore = externalDataStoreService.getByName("WFML_Job_Data");
        if (externalDataStore != null) {
            SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
            // Matches rows whose status equals the enum name "PREPARING" exactly.
            criteria.add(SimpleCriteriaBuilder.Expression.forName("status").eq(JobStatus.PREPARING.name()));

            try {
                // Rows come back as object arrays and the first element of each is cast to String
                // as the row id, so a first column that is not a String fails the cast and ends in
                // the catch below.
                DataStoreAccessor.DataStoreData load = dataStoreAccessor.load(externalDataStore, null, null, criteria);
                // With no PREPARING rows nothing is deleted and nothing is logged.
                if (!load.getRows().isEmpty()) {
                    dataStoreAccessor.deleteRows("WFML_Job_Data",
                        load.getRows().stream().map(objects -> (String)objects[0]).collect(Collectors.toList()),
                        new DataStoreAuditContext("Automation Service", "Remove records for automation job with status PREPARING on startup"));
                    logger.info("Cleaning automation jobs in preparing status was successfully");
                }
            } catch (RuntimeException e) {
                logger.error("Cannot check existing records with preparing status");
                logger.error(e.getMessage(), e);
            }
        }
    }


    @Override
    public Long verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(String originalCampaignUUID, String modelCode, String modelVersion) {

        try {
            // The lock is taken inside the try, so the finally releases it on every exit path,
            // including the early -1 return.
            distributedLocks.lockHumanCampaignForTraining(originalCampaignUUID);
            // The second argument "columns" is also passed when the record is created; the cleanup
            // path calls the one-argument overload.
            ExternalDataStore wfMLJobDataStore = externalDataStoreService.getByName("WFML_Job_Data", "columns");
            if (wfMLJobDataStore == null) {
                logger.error("Data store {} is not exist in CT. Possible reason: migration job was failed for some reason", "WFML_Job_Data");
                // -1 is also returned when an active job already exists or the lookup fails, so
                // callers cannot tell these cases apart from the value alone.
                return -1L;
            }
            return getIdOfMLJob(originalCampaignUUID, modelCode, modelVersion, wfMLJobDataStore);

        } finally {
            distributedLocks.unlockHumanCampaignForTraining(originalCampaignUUID);
        }

    }

    @Override
    public void removeWFMLJobDataRecord(Long rowId) {
        // The callback returns null because the template needs a result value; the deletion is its
        // only effect.
        retryTemplate.execute(context -> {
            // A null id makes every attempt a no-op, so nothing is deleted and nothing fails.
            if ( rowId != null) {
                // Row ids go to deleteRows as strings; for example, 42L becomes the list ["42"].
                List<String> listOfSelectedIds = Collections.singletonList(String.valueOf(rowId));
                dataStoreAccessor.deleteRows("WFML_Job_Data", listOfSelectedIds, new DataStoreAuditContext("Automation Service", "Remove record for automation job"));
            }

            return null;
        });
    }

    /**
     * Returns the id of a newly inserted PREPARING record when the campaign has no record in
     * PREPARING or IN_PROGRESS, and -1 otherwise. For example, if a campaign's only record is
     * IN_PROGRESS, it matches the criteria, the load is not empty, and -1 is returned without
     * inserting. Runtime exceptions from the load or the insert are logged and also give -1.
     */
    private Long getIdOfMLJob(String originalCampaignUUID, String modelCode, String modelVersion, ExternalDataStore wfMLJobDataStore) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("originalcampaignuuid").eq(originalCampaignUUID));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status").in(JobStatus.PREPARING.name(), JobStatus.IN_PROGRESS.name()));

        try {
            DataStoreAccessor.DataStoreData load = dataStoreAccessor.load(wfMLJobDataStore, 0, 1, criteria);
            // The code checks only whether the result is empty and never reads the row contents.
            if (load.getRows().isEmpty()) {
                return createWFMLJobDataRecord(originalCampaignUUID, modelCode, modelVersion);
            }
            return  -1L;
        } catch (RuntimeException e) {
            logger.error("Cannot verify job for originalCampaignUUID {} with model: {} and model version {}",
                originalCampaignUUID, modelCode, modelVersion);
            logger.error(e.getMessage(), e);
        }
        return  -1L;
    }

    /**
     * Headers and values pair up by position, so the model code is written into the "tags" column
     * and the status always starts as PREPARING. The data store is fetched again by name rather
     * than reusing the one the caller already loaded.
     */
    private Long createWFMLJobDataRecord(String originalCampaignUUID, String modelCode, String modelVersion) {
        String[] headers = {"originalcampaignuuid", "status", "tags", "modelversion"};
        String[] values = {originalCampaignUUID, JobStatus.PREPARING.name(), modelCode, modelVersion};
        ExternalDataStore externalDataStore = externalDataStoreService.getByName("WFML_Job_Data", "columns");
        return dataStoreAccessor.insertRow(externalDataStore, headers, values, new DataStoreAuditContext("Automation Service", "Add record for automation job"));
    }


}
