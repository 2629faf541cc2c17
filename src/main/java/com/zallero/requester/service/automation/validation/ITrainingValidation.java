/*
 * Contract for a pre-training check: apply says whether it runs for the skip flag, and validate
 * records its findings in the context.
 */
package com.zallero.requester.service.automation.validation;

import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.model.ValidationTrainContext;

public interface ITrainingValidation {
	void validate(Run run, boolean skipRecordValidation, ValidationTrainContext validationTrainContext);
	boolean apply(boolean skipRecordValidation);
}
