/*
 * Checks every end cell of the graph model and appends findings to the shared results list. An end
 * with no connected edges gets one no-income result. Otherwise each connected edge is examined by
 * its source: an edge leaving the end, or one coming from a cell that is not a rule, task or
 * sub-end cell, is reported with both the end and link ids.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the end element from
 * the graph model.
 */
@Component
public class EndIncomeValidator extends GenericValidator {

	/** The definition of no incomes for the end element. */
	private static final int NO_INCOME = 0;

	/** The validation message for bad income source. */
	private static final String MESSAGE_BAD_INCOME_SOURCE = "Only a rule can be connected to the end element.";

	/** The validation message for bad end income. */
	private static final String MESSAGE_BAD_INCOME = "The end element cannot have an outgoing connection.";

	/** The validation message for no incomes for the end element. */
	private static final String MESSAGE_NO_INCOME = "The end element must contain at least one incoming connection.";

	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) 
	{

		for (mxCell end : context.getGraphModel().getEndElements()) {

			// getEdgeCount counts edges in both directions, so an end with only outgoing edges
			// passes here and is reported per edge in validateIncomes.
			if (isEndDoesNotHaveIncomes(end)) {

				results.add(new ValidationResult().addId(end.getId()).setMessage(
					MESSAGE_NO_INCOME));

			} else {
				validateIncomes(results, end);
			}
		}
	}

	private boolean isEndDoesNotHaveIncomes(mxCell end) {

		// True only when no edge of any direction touches the end.
		return NO_INCOME == end.getEdgeCount();
	}

	private void validateIncome(Collection<IValidationResult> results,
		mxCell end, mxCell link) {

		mxCell source = WorkflowDesignerUtil.getLinkSource(link);

		// Identity comparison: a source equal to the end means the edge goes out of it.
		if (source == end) {

			results.add(new ValidationResult().addId(end.getId())
				.addId(link.getId()).setMessage(MESSAGE_BAD_INCOME));

		} else if (!(WorkflowDesignerUtil.isRuleCell(source)
			|| WorkflowDesignerUtil.isTaskCell(source) || WorkflowDesignerUtil
			.isSubEndCell(source))) {

			// Reached when the source is anything other than a rule, task or sub-end cell.
			results.add(new ValidationResult().addId(end.getId())
				.addId(link.getId()).setMessage(MESSAGE_BAD_INCOME_SOURCE));

		}
	}

	private void validateIncomes(Collection<IValidationResult> results,
		mxCell end) {

		for (int linkIndex = 0; linkIndex < end.getEdgeCount(); linkIndex++) {

			mxCell link = (mxCell) end.getEdgeAt(linkIndex);

			validateIncome(results, end, link);
		}
	}

	@Override
	public int getOrder() {

		// Order 7 places this after the start and link checks (1 to 6) and before the task and
		// rule checks (11 and 12).
		return 7;
	}
}
