package com.dorsadex.service.startup.step.impl;

import com.dorsadex.service.migration.job.CommonImportMigration;
import com.dorsadex.service.startup.step.IOptionalStep;
import com.dorsadex.utils.logger.ConfigLogger;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Runs last by Spring order: imports the backup packages, then the predefined packages of the backup import
 * folder. The import asks for the license, so without one it is refused; a failure only logs and never stops
 * startup.
 */
@Component
@Order(6)
public class PackagesImportStep implements IOptionalStep {

    private static final Logger logger = ConfigLogger.logger;

    private final CommonImportMigration commonImportMigration;

    @Autowired
    public PackagesImportStep(CommonImportMigration commonImportMigration) {
        this.commonImportMigration = commonImportMigration;
    }

    /**
     * Order 6 puts this after the end step creation (0) and the machine config bundle import (5).
     */
    @Override
    public void execute() {
        try {
            // Both imports run inside migrate, and a refusal for want of a license ends up in the
            // catch below like any other exception.
            commonImportMigration.migrate();
        } catch (Exception e) {
            // Only logged, so the application still comes up, without the packages.
            logger.error("Import of backup and predefined packages failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        logger.info("Starting import of backup and predefined packages");
    }

    @Override
    public void finish() {
        logger.info("Import of backup and predefined packages completed");
    }
}
