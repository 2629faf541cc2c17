package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.requester.service.task.composite.IValidationResult;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the task count from the
 * graph model.
 */
@Component
public class TaskCountValidator extends GenericValidator {

	/** The validation message for no tasks on the graph model. */
	private static final String NO_TASKS = "The business process must contain at least one task element.";

	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		// A graph with no task cells gets one result with no ids.
		if (context.getGraphModel().getTaskElements().isEmpty()) {

			results.add(new ValidationResult().setMessage(NO_TASKS));
		}
	}

	@Override
	public int getOrder() {

		return 4;
	}
}
