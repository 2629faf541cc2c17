/*
 * Startup step carrying @Order(2) that gives an archive table to each data store returned by
 * findDataStoresWithoutArchive. For each store it creates the table through the accessor, records
 * the returned table name on the entity and saves it. Each store has its own try block, so one
 * failure is logged and the loop continues with the next store.
 */
package com.dorsadex.service.startup.step.impl;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.impl.DataStoreAccessor;
import com.dorsadex.service.startup.step.IOptionalStep;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
public class DataStoreArchiveTablesCreationStep implements IOptionalStep {

    private static final Logger logger = LoggerFactory.getLogger(DataStoreArchiveTablesCreationStep.class);

    private final IExternalDataStoreService dataStoreService;
    private final DataStoreAccessor accessor;

    @Autowired
    public DataStoreArchiveTablesCreationStep(IExternalDataStoreService dataStoreService,
                                              DataStoreAccessor accessor) {
        this.dataStoreService = dataStoreService;
        this.accessor = accessor;
    }

    @Override
    public void execute() {
        // An empty list makes the step a no-op.
        List<ExternalDataStore> dataStores = dataStoreService.findDataStoresWithoutArchive();

        for (ExternalDataStore dataStore : dataStores) {

            try {

                // If table creation throws, the name update and save below are skipped for this
                // store only.
                String tableName = accessor.createArchiveTable(dataStore.getName());
                // The name is set on the entity before save so the persisted record carries the
                // table name the accessor returned.
                dataStore.setArchiveTableName(tableName);
                dataStoreService.save(dataStore);
                logger.info("Made data store '{}' archivable was successful", dataStore.getName());
            } catch (Exception e) {
                logger.error("Failed to made data store '{}' archivable", dataStore.getName(), e);
            }
        }
    }

    @Override
    public void start() {
        logger.info("Starting archive data store tables creation");
    }

    @Override
    public void finish() {
        logger.info("Made data stores archivable completed");
    }
}
