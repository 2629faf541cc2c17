/*
 * Base class for the chain's validators. doValidate only delegates to onValidate, and getOrder
 * defaults to the lowest precedence.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.IValidator;
import com.zallero.requester.service.task.composite.IValidationResult;

import java.util.List;

import org.springframework.core.Ordered;

public abstract class GenericValidator implements IValidator, Ordered {

	@Override
	public void doValidate(ValidationContext context,
		List<IValidationResult> results) {

		onValidate(context, results);
	}

	protected abstract void onValidate(ValidationContext context,
		List<IValidationResult> results);

	@Override
	public int getOrder() {

		// A subclass that keeps this value sorts after every validator with a smaller order.
		return Integer.MAX_VALUE;
	}
}
