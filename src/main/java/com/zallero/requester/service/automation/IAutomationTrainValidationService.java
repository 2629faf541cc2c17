package com.zallero.requester.service.automation;

import com.zallero.requester.service.automation.model.ValidationTrainContext;

public interface IAutomationTrainValidationService {

    /**
     * Verify that business process can be sent to train
     *
     * @param pipelineId process ID to be verified
     * @param trainNewAutomation
     * @return Context with information about the process where errors are detected
     */
    ValidationTrainContext validateStartTraining(Long pipelineId, boolean trainNewAutomation);
}
