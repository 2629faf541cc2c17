/*
 * Contract for one validation step: it gets the shared ValidationContext and, returning nothing,
 * reports findings only by adding to the given list.
 */
package com.zallero.crowdcontrol.validator.task.composite;

import com.zallero.crowdcontrol.validator.task.composite.impl.ValidationContext;
import com.zallero.requester.service.task.composite.IValidationResult;

import java.util.List;

public interface IValidator {
	
	void doValidate(ValidationContext context, List<IValidationResult> validationResult);
}
