/*
 * Checks that the graph has exactly one end element: none gives one result with no ids, while two
 * or more give a single result naming every end element.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class EndElementValidator extends GenericValidator {
	private static final int END_ELEMENTS_COUNT = 1;
	private static final String NO_END_ELEMENT = "The business process must contain an end element.";
	private static final String TOO_MANY_END_ELEMENTS = "The business process must contain only one end element.";

	@Override
	protected void onValidate(ValidationContext context, List<IValidationResult> result) {
		Set<mxCell> endElements = context.getGraphModel().getEndElements();
		if (endElements.isEmpty()) {
			result.add(new ValidationResult().setMessage(NO_END_ELEMENT));
		} else if (endElements.size() > END_ELEMENTS_COUNT) {
			result.add(getValidationResultForTooManyEndElements(endElements));
		}
	}

	/**
	 * Ids are added in the order the given elements are iterated.
	 */
	private ValidationResult getValidationResultForTooManyEndElements(Iterable<mxCell> endElements) {
		ValidationResult result = new ValidationResult();
		result.setMessage(TOO_MANY_END_ELEMENTS);
		for (mxCell endElement : endElements) {
			result.addId(endElement.getId());
		}
		return result;
	}

	@Override
	public int getOrder() {
		return ValidatorOrder.END_ELEMENT_VALIDATOR;
	}

}
