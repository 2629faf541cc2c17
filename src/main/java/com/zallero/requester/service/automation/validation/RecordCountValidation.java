/*
 * Checks before training that the automation service reports an available model version for the
 * run. It stores that version in the training context or adds an error message.
 */
package com.zallero.requester.service.automation.validation;

import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.automation.exception.AutomationException;
import com.zallero.requester.service.automation.model.ValidationTrainContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordCountValidation implements ITrainingValidation {
	private static final Logger logger = LoggerFactory.getLogger(RecordCountValidation.class);

	private final IAutomationService automationService;

	@Autowired
	public RecordCountValidation(IAutomationService automationService) {
		this.automationService = automationService;
	}

	@Override
	public boolean apply(boolean skipRecordValidation) {
		return true;
	}

	@Override
	public void validate(Run run, boolean skipRecordValidation, ValidationTrainContext validationTrainContext) {
		String availableAutomationModelVersion = null;
		try {
			availableAutomationModelVersion = automationService.getAvailableAutomationModelVersion(run, skipRecordValidation);
		} catch (AutomationException e) {
			logger.error("Error during get available model version: {} for run uuid: {}", e.getMessage(), run.getUuid());
			validationTrainContext.getErrors().add("Automation Service is currently not available. Please try again later");
		}
		if (availableAutomationModelVersion == null) {
			validationTrainContext.getErrors().add(String.format(
					"Available automation model version is not found for run uuid %s. " +
							"Possible reasons: 1. records with NEW status is not enough 2. model is not found.",
					run.getUuid()));
		}else {
			// Only a found version is written into the context; on failure the context's version
			// is left unchanged.
			validationTrainContext.setAutomationModelVersion(availableAutomationModelVersion);
		}
	}
}
