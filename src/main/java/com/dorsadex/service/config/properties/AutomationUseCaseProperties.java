/*
 * Spring bean holding the use-case folder, the external use-case folder and the use-case version
 * read from configuration, and logging all three at debug level once injection is done.
 */
package com.dorsadex.service.config.properties;

import com.dorsadex.utils.logger.ConfigLogger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AutomationUseCaseProperties {

    private static final Logger logger = ConfigLogger.logger;

    /**
     * The #{null} default leaves each of these fields null when its property is unset, so callers
     * of the getters must handle null.
     */
    @Value("${automation.use.case.folder:#{null}}")
    private String automationUseCaseFolder;

    @Value("${external.automation.use.case.folder:#{null}}")
    private String externalAutomationUseCaseFolder;

    @Value("${automation.use.case.version:#{null}}")
    private String automationUseCaseVersion;

    public String getAutomationUseCaseFolder() {
        return automationUseCaseFolder;
    }

    public String getExternalAutomationUseCaseFolder() {
        return externalAutomationUseCaseFolder;
    }

    public String getAutomationUseCaseVersion() {
        return automationUseCaseVersion;
    }

    @PostConstruct
    private void init() {
        logger.debug("Automation Use Case Version: " + automationUseCaseVersion);
        logger.debug("Automation Use Case Folder: " + automationUseCaseFolder);
        logger.debug("External Automation Use Case Folder: " + externalAutomationUseCaseFolder);
    }

}
