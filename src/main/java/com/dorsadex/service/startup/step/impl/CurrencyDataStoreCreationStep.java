/*
 * Startup step carrying @Order(1) that creates the currency data store from a bundled CSV resource
 * when no store with the currency name is registered. The lookup goes through the system data
 * store service. When the store is absent, a builder assembles the file stream, name, COMMON type
 * and a System audit context, then passes them to createDataStoreFromFile. Failures are logged,
 * not rethrown, with a separate message when the exception text reports that the backing table
 * already exists.
 */
package com.dorsadex.service.startup.step.impl;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;
import com.dorsadex.service.properties.WFDataStoreProperties;
import com.dorsadex.service.startup.step.IOptionalStep;
import com.dorsadex.utils.datastore.DataStoreUtils;
import com.dorsadex.utils.logger.ConfigLogger;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class CurrencyDataStoreCreationStep implements IOptionalStep {

    private static final Logger logger = ConfigLogger.logger;

    private final IExternalDataStoreService dataStoreService;
    private final ISystemExternalDataStoreService systemExternalDataStoreService;
    private final WFDataStoreProperties wfDataStoreProperties;

    /**
     * Field-injected classpath CSV, opened only when the store is missing.
     */
    @Value("classpath:/predefined-data-stores/currency-data-store.csv")
    private Resource dataFile;

    @Autowired
    public CurrencyDataStoreCreationStep(IExternalDataStoreService dataStoreService,
                                         ISystemExternalDataStoreService systemExternalDataStoreService,
                                         WFDataStoreProperties wfDataStoreProperties) {
        this.dataStoreService = dataStoreService;
        this.systemExternalDataStoreService = systemExternalDataStoreService;
        this.wfDataStoreProperties = wfDataStoreProperties;
    }


    @Override
    public void execute() {
        // A non-null lookup skips creation entirely, so once the store is registered the step only
        // writes a debug line.
        String name = systemExternalDataStoreService.getCurrencyDataStoreName();
        ExternalDataStore dataStore = dataStoreService.getByName(name);
        if (dataStore == null) {
            String comment = "Creation of predefined data store for CURRENCY answer type";
            DataStoreAuditContext auditContext = new DataStoreAuditContext("System", comment);
            try {
                // The store is created under the name from wfDataStoreProperties, while the
                // existence check and the error handling use the name from the system data store
                // service. An IOException from getInputStream falls into the same catch and gets
                // the generic message.
                ExternalDataStoreContextDTO externalDataStoreContextDTO = ExternalDataStoreContextDTO.newBuilder()
                        .fileResource(dataFile.getInputStream())
                        .dataStoreName(wfDataStoreProperties.getCurrencyDataStoreName())
                        .externalDataStoreType(ExternalDataStoreType.COMMON)
                        .auditContext(auditContext)
                        .build();
                dataStoreService.createDataStoreFromFile(externalDataStoreContextDTO);
            } catch (Exception e) {
                String baseMessage = "Failed to create data store from file '{}'.";
                // The search text is derived from the table name: a table name T gives the text "T
                // already exists".
                String tableName = DataStoreUtils.getDataStoreTableName(name);
                String checkMessage = tableName + " already exists";
                // Matches the table-exists text in the message to spot a table that is present in
                // storage but not registered; a null message is treated as no match.
                if (e.getMessage() != null && e.getMessage().contains(checkMessage)) {
                    // No exception is passed here, so the two placeholders take the file name and
                    // store name and no stack trace is written.
                    logger.error(baseMessage + " Because the table '{}' already exists in data store but doesn't exist in Control Tower database. ",
                            dataFile.getFilename(), name);
                } else {
                    // With one placeholder and a trailing exception, SLF4J fills the file name and
                    // logs the exception as the throwable, stack trace included.
                    logger.error(baseMessage, dataFile.getFilename(), e);
                }
            }

        } else {
            logger.debug("Skipped data store '{}' creation, because it already exists",
                    systemExternalDataStoreService.getCurrencyDataStoreName());
        }
    }

    @Override
    public void start() {
        logger.info("Starting currency data store table creation");
    }

    @Override
    public void finish() {
        logger.info("Creation of predefined data store for CURRENCY answer type completed");
    }
}
