/*
 * At Spring order 5, hands the whole import to the bundle service's startup entry point and turns
 * any exception into an error log, so a failed import never stops the startup steps that follow.
 */
package com.dorsadex.service.startup.step.impl;

import com.dorsadex.service.machine.bundle.impl.MachineConfigBundleService;
import com.dorsadex.service.startup.step.IOptionalStep;
import com.dorsadex.utils.logger.ConfigLogger;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Imports the machine config bundles of the artifact repository at startup, as the schedule does
 * later on.
 */
@Component
@Order(5)
public class MachineConfigBundleImportStep implements IOptionalStep {

    private static final Logger logger = ConfigLogger.logger;

    /**
     * Injected into the field after construction, so execute works only on a bean Spring has
     * wired.
     */
    @Autowired
    private MachineConfigBundleService machineConfigBundleService;

    @Override
    public void execute() {
        try {
            machineConfigBundleService.startImportMachineDuringStartup();
        } catch (Exception e) {
            logger.error("Import of machine config bundles failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        logger.info("Starting machine config bundles import");
    }

    @Override
    public void finish() {
        logger.info("Machine config bundles import completed");
    }
}
