/*
 * Reports each business-process element that has no child cells, adding one result per element
 * with its id.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EmptyBusinessProcessValidator extends GenericValidator {
	private static final String EMPTY_BUSINESS_PROCESS = "The SubProcess must be defined.";
	private static final int NO_CHILDREN = 0;

	@Override
	protected void onValidate(ValidationContext context, List<IValidationResult> result) {
		for (mxCell bp : context.getGraphModel().getBusinessProcessElements()) {
			// Only the child count is checked, so a sub-process holding any single cell, of any
			// kind, passes.
			if (NO_CHILDREN == bp.getChildCount()) {
				result.add(new ValidationResult().addId(bp.getId()).setMessage(EMPTY_BUSINESS_PROCESS));
			}
		}
	}

	@Override
	public int getOrder() {
		return ValidatorOrder.EMPTY_BP_ELEMENT_VALIDATOR;
	}

}
