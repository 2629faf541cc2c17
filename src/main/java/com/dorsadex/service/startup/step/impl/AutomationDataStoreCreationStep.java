/*
 * Startup step carrying @Order(4) (the other steps here carry 1 to 3). It creates or updates the
 * COMMON data store named WFML_Job_Data from the job column definitions, then clears automation
 * jobs left in preparing status. Any exception from either call is logged and swallowed, so it
 * never reaches the caller.
 */
package com.dorsadex.service.startup.step.impl;

import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.automation.IAutomationJobService;
import com.zallero.requester.service.automation.model.JobDataStoreColumn;
import com.zallero.requester.service.datastore.impl.CreateDataStoreService;
import com.dorsadex.service.startup.step.IOptionalStep;
import com.dorsadex.utils.logger.ConfigLogger;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(4)
public class AutomationDataStoreCreationStep implements IOptionalStep {

    private static final Logger logger = ConfigLogger.logger;

    private final CreateDataStoreService createDataStoreService;
    private final IAutomationJobService automationJobService;

    @Autowired
    public AutomationDataStoreCreationStep(CreateDataStoreService createDataStoreService,
                                           IAutomationJobService automationJobService) {
        this.createDataStoreService = createDataStoreService;
        this.automationJobService = automationJobService;
    }

    @Override
    public void execute() {
        try {
            createDataStoreService.createOrUpdateDataStore(
                    "WFML_Job_Data",
                    JobDataStoreColumn.getColumns(),
                    ExternalDataStoreType.COMMON,
                    new DataStoreAuditContext("Automation Service", "Creation data store for automation job")
            );
            // Runs only if the data store call returned without throwing. Both calls share one try
            // block, so a failure there skips this cleanup too.
            automationJobService.cleanAutomationJobsInPreparingStatus();
        } catch (Exception e) {
            logger.error("Creation/update data store for automation job failed", e);
        }
    }

    @Override
    public void start() {
        logger.info("Starting automation data store creation");
    }

    @Override
    public void finish() {
        logger.info("WFML_Job_Data creation/update procedure completed");
    }
}
