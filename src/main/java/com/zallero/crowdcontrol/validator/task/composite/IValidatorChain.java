/*
 * Contract for running validation over a ValidationContext as a whole; the void return means all
 * outcomes go into the caller's list.
 */
package com.zallero.crowdcontrol.validator.task.composite;

import com.zallero.crowdcontrol.validator.task.composite.impl.ValidationContext;
import com.zallero.requester.service.task.composite.IValidationResult;

import java.util.List;

public interface IValidatorChain {

	void validate(ValidationContext context, List<IValidationResult> result);

}
