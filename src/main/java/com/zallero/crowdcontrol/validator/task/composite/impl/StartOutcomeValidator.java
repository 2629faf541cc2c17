package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the start outcome from
 * the graph model.
 */
@Component
public class StartOutcomeValidator extends GenericValidator {

	/** The definition of number of first edge. */
	private static final int FIRST_EDGE = 0;

	/** The definition of no outcomes form the start element. */
	private static final int NO_OUTCOME = 0;

	/**
	 * The definition of expected number of outcomes form the start element.
	 */
	private static final int EXPECTED_NUMBER_OF_OUTCOMES = 1;

	/**
	 * The validation message for the bad outcome source.
	 */
	private static final String MESSAGE_BAD_OUTCOME_SOURCE = "The start element can only be connected to a task.";

	/**
	 * The validation message for the bad outcome count.
	 */
	private static final String MESSAGE_BAD_OUTCOME_COUNT = "The start element must have only one outgoing connection.";

	/**
	 * The validation message for no outcomes from the start element.
	 */
	private static final String MESSAGE_NO_OUTCOME = "The start element must have an outgoing connection.";

	/** The validation message for a bad start outcome. **/
	private static final String MESSAGE_BAD_OUTCOME = "The start element cannot have an incoming connection.";

	/**
	 * Each start must have exactly one edge, and that edge must lead to a task or sub-start cell.
	 */
	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		for (mxCell start : context.getGraphModel().getStartElements()) {

			// Edge count includes incoming edges, so a single incoming link takes the one-edge
			// path and is reported as an incoming connection there.
			if (isStartDoesNotHaveOutcomes(start)) {

				results.add(new ValidationResult().addId(start.getId()).setMessage(
					MESSAGE_NO_OUTCOME));

			} else if (isStartHasExpectedNumberOfOutcomes(start)) {

				// With exactly one edge, index 0 is that edge.
				mxCell link = (mxCell) start.getEdgeAt(FIRST_EDGE);

				validateOutcome(results, start, link);

			} else if (isStartHasMoreThanExpectedNumberOfOutcomes(start)) {

				// Too many edges yields a count error plus a per-link check, so one start can
				// produce several results.
				results.add(new ValidationResult().addId(start.getId()).setMessage(
					MESSAGE_BAD_OUTCOME_COUNT));

				validateOutcomes(results, start);
			}

		}
	}

	private boolean isStartHasExpectedNumberOfOutcomes(mxCell start) {

		return EXPECTED_NUMBER_OF_OUTCOMES == start.getEdgeCount();
	}

	private boolean isStartHasMoreThanExpectedNumberOfOutcomes(mxCell start) {

		return EXPECTED_NUMBER_OF_OUTCOMES < start.getEdgeCount();
	}

	private boolean isStartDoesNotHaveOutcomes(mxCell start) {

		return NO_OUTCOME == start.getEdgeCount();
	}

	private void validateOutcome(Collection<IValidationResult> results,
		mxCell start, mxCell link) {

		// A link targeting the start is incoming and gets its own message instead of a
		// wrong-target one.
		if (WorkflowDesignerUtil.getLinkTarget(link) == start) {

			results.add(new ValidationResult().addId(start.getId())
				.addId(link.getId()).setMessage(MESSAGE_BAD_OUTCOME));

		} else if (!(WorkflowDesignerUtil.isTaskCell(WorkflowDesignerUtil
			.getLinkTarget(link)) || WorkflowDesignerUtil
			.isSubStartCell(WorkflowDesignerUtil.getLinkTarget(link)))) {

			results.add(new ValidationResult().addId(start.getId())
				.addId(link.getId()).setMessage(MESSAGE_BAD_OUTCOME_SOURCE));
		}
	}

	private void validateOutcomes(Collection<IValidationResult> results,
		mxCell start) {

		for (int linkIndex = 0; linkIndex < start.getEdgeCount(); linkIndex++) {

			mxCell link = (mxCell) start.getEdgeAt(linkIndex);

			validateOutcome(results, start, link);
		}
	}

	@Override
	public int getOrder() {

		return 6;
	}
}
