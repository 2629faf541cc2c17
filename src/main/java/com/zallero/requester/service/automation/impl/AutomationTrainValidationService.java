/*
 * Runs the applicable checks before training starts for a run and gathers their outcome. Spring
 * injects every ITrainingValidation bean into the collection; validateStartTraining loads the run
 * with its campaign and description, keeps the validations whose apply accepts the
 * skipRecordValidation flag, and calls each in collection order.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.IAutomationTrainValidationService;
import com.zallero.requester.service.automation.model.ValidationTrainContext;
import com.zallero.requester.service.automation.validation.ITrainingValidation;
import com.zallero.requester.service.run.IRunService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationTrainValidationService implements IAutomationTrainValidationService {
    private final IRunService runService;
    private final Collection<ITrainingValidation> trainingValidations;

    @Autowired
    public AutomationTrainValidationService(IRunService runService,
                                            Collection<ITrainingValidation> trainingValidations) {
        this.runService = runService;
        this.trainingValidations = trainingValidations;
    }

    @Override
    @Transactional(readOnly = true)
    public ValidationTrainContext validateStartTraining(Long runId, boolean skipRecordValidation) {
        Run run = runService.getByIdEager(runId, "campaign", "description");

        List<ITrainingValidation> trainingValidationList = trainingValidations.stream()
                .filter(trainingValidation -> trainingValidation.apply(skipRecordValidation))
                .collect(Collectors.toList());

        // One context is passed to every selected validation, so they all add to the same result,
        // which is returned even when no validation applies.
        ValidationTrainContext validationTrainContext = new ValidationTrainContext();
        trainingValidationList.forEach(trainingValidation ->
                trainingValidation.validate(run, skipRecordValidation, validationTrainContext));

        return validationTrainContext;
    }
}
