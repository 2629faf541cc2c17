/*
 * Holds the path service, the answers-from-folder service and the automation use case properties,
 * and exposes them to FacadeGenerateService.
 */
package com.dorsadex.service.automation.usecase.aggregator;

import com.dorsadex.service.automation.usecase.answer.AnswersFromFolderService;
import com.dorsadex.service.automation.usecase.util.PathService;
import com.dorsadex.service.config.properties.AutomationUseCaseProperties;

import org.springframework.stereotype.Component;

@Component
public class UtilGenerateService {

    private final AutomationUseCaseProperties automationUseCaseProperties;
    private final PathService pathService;
    private final AnswersFromFolderService answersFromFolderService;

    public UtilGenerateService(PathService pathService, AutomationUseCaseProperties automationUseCaseProperties, AnswersFromFolderService answersFromFolderService) {
        this.pathService = pathService;
        this.automationUseCaseProperties = automationUseCaseProperties;
        this.answersFromFolderService = answersFromFolderService;
    }

    public PathService getPathService() {
        return pathService;
    }

    /**
     * Reads the version from the properties on each call, without caching it.
     */
    public String getVersion() {
        return automationUseCaseProperties.getAutomationUseCaseVersion();
    }

    /**
     * Package-private; other packages reach it only through
     * FacadeGenerateService.getAnswersFromFolderService.
     */
    AnswersFromFolderService getAnswersFromFolderService() {
        return answersFromFolderService;
    }
}
