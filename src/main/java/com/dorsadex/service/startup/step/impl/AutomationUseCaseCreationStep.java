/*
 * Startup step carrying @Order(3). It delegates to the use case factory service and logs any
 * exception, with its message and stack trace, instead of propagating it. start and finish only
 * write info lines.
 */
package com.dorsadex.service.startup.step.impl;

import com.dorsadex.service.automation.usecase.UseCaseFactoryService;
import com.dorsadex.service.startup.step.IOptionalStep;
import com.dorsadex.utils.logger.ConfigLogger;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(3)
public class AutomationUseCaseCreationStep implements IOptionalStep {

    private static final Logger logger = ConfigLogger.logger;

    private final UseCaseFactoryService useCaseFactoryService;

    @Autowired
    public AutomationUseCaseCreationStep(UseCaseFactoryService useCaseFactoryService) {
        this.useCaseFactoryService = useCaseFactoryService;
    }

    @Override
    public void execute() {
        try {
            // No result is checked here; all work and validation happen inside createUseCases.
            useCaseFactoryService.createUseCases();
        } catch (Exception e) {
            logger.error("Cognitive Bot use case creation failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        logger.info("Starting Cognitive Bot use cases creation");
    }

    @Override
    public void finish() {
        logger.info("Cognitive Bot creation cognitive use cases completed");
    }
}
