package com.zallero.requester.service.automation;

import com.zallero.requester.model.automation.MetaModelUseCase;
import com.zallero.requester.service.automation.exception.AutomationException;

import java.util.List;
import java.util.Map;

public interface IAutomationMetaModelService {

    /**
     * Get all available models where isHyperModel == true or model exist to train
     * @return List<MetaModelUseCase>
     * @throws AutomationException
     */
    List<MetaModelUseCase> getAvailableHyperModelUseCases() throws AutomationException;

    /**
     * Get AvailableAutomationModel Version for using classifierModelType and some version for example : 1.0, 2.0 ...
     * @param majorModelId
     * @param minorModelId
     * @param classifierModelType
     * @return String
     * @throws AutomationException
     */
    String getAvailableAutomationModelVersion(final int majorModelId, final int minorModelId, final String classifierModelType) throws AutomationException;

    /**
     * function to get details of automation_model from external WF service
     * @param id
     * @param version
     * @return Map with information (model name, model description, etc)
     * @throws AutomationException
     */
    Map getAutomationModelDetails(String id, String version) throws AutomationException;
}
