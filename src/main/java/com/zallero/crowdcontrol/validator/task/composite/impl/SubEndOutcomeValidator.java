package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.google.common.collect.Lists;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * This is an extension of {@link GenericValidator} which is used
 * for validation of the outgoing connections for sub end elements.
 */
@Component
public class SubEndOutcomeValidator extends GenericValidator {

	/**
	 * An error message.
	 */
	private static final String ERROR_MESSAGE = "Business Process can only have one outgoing connection.";

	/**
	 * The definition of expected outcomes of a sub end element.
	 */
	private static final int SUB_END_OUTCOMES_COUNT = 1;

	/**
	 * Every sub end element must have exactly one outgoing link.
	 */
	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		Set<mxCell> subEndElements = context.getGraphModel().getSubEndElements();

		for (mxCell subEndElement : subEndElements) {

			validateSubEnd(subEndElement, results);
		}
	}

	/**
	 * Validates given <link>subEndElement</link>.
	 * 
	 * @param subEndElement
	 *            sub end element
	 * @param results
	 *            {@link List} of {@link IValidationResult}
	 */
	private void validateSubEnd(mxCell subEndElement,
		List<IValidationResult> results) {

		List<mxICell> outcomes = Lists.newArrayList();

		for (int i = 0; i < subEndElement.getEdgeCount(); i++) {

			mxICell link = subEndElement.getEdgeAt(i);
			// Only links leaving the sub end count; incoming links are ignored.
			if (subEndElement == WorkflowDesignerUtil.getLinkSource(link)) {
				outcomes.add(link);
			}
		}

		// Zero and more than one outgoing links share the same message. For example, two outgoing
		// links give one result naming only the sub end.
		if (outcomes.isEmpty() || outcomes.size() > SUB_END_OUTCOMES_COUNT) {

			results.add(new ValidationResult().addId(subEndElement.getId())
				.setMessage(ERROR_MESSAGE));
		}
	}

	@Override
	public int getOrder() {

		return 3;
	}
}
