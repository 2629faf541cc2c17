package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the start element from
 * the graph model.
 */
@Component
public class StartElementValidator extends GenericValidator {

	/** The definition of start element count. */
	private static final int START_ELEMENTS_COUNT = 1;

	/**
	 * The validation message for no start element inside a <link>BusinessProcess
	 * </link>.
	 */
	private static final String NO_START_ELEMENT = "The business process must contain a start element.";

	/** The validation message for too many start elements. */
	private static final String TO_MANY_START_ELEMENTS = "The business process must contain only one start element.";

	/**
	 * Exactly one start element is required; zero and more than one give different messages.
	 */
	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		Set<mxCell> startElements = context.getGraphModel().getStartElements();

		if (startElements.isEmpty()) {

			// This result has no ids, since there is no cell to point at.
			results.add(new ValidationResult().setMessage(NO_START_ELEMENT));

		} else if (startElements.size() > START_ELEMENTS_COUNT) {

			// All start elements are named in one result so each can be highlighted.
			results.add(getValidationResultForTooManyStartElements(startElements));
		}
	}

	private ValidationResult getValidationResultForTooManyStartElements(
		Iterable<mxCell> startElements) {

		ValidationResult ret = new ValidationResult();

		ret.setMessage(TO_MANY_START_ELEMENTS);

		for (mxCell startElement : startElements) {

			ret.addId(startElement.getId());
		}

		return ret;
	}

	@Override
	public int getOrder() {

		// Runs first among the validators.
		return 1;
	}
}
