/*
 * Checks every task cell of the graph model. Its connected edges are split into incoming links
 * (target is the task) and outgoing links (source is the task). A task is reported when it has no
 * incoming link, when it has no outgoing link, or when it has more than one outgoing link. Any
 * number of incoming links is accepted.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the task incomes and
 * outcomes from the graph model.
 */
@Component
public class TaskIncomesOutcomesValidator extends GenericValidator {

	/** The definition of task outcomes count. */
	private static final int TASK_OUTCOMES_COUNT = 1;

	/**
	 * The validation message for no incoming connections for the task.
	 */
	private static final String NO_INCOME_LINKS = "The task must have an incoming connection.";

	/**
	 * The validation message for no outgoing connections for the task.
	 */
	private static final String NO_OUTCOME_LINK = "The task must have an outgoing connection.";

	/**
	 * The validation message for too many outgoing connections for the task.
	 */
	private static final String TOO_MANY_OUTCOME_LINKS = "The task must have only one outgoing connection.";

	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		for (mxCell task : context.getGraphModel().getTaskElements()) {

			validateTask(results, task);
		}
	}

	private void validateTask(Collection<IValidationResult> results, mxCell task) {

		// Sets are filled only by separateLinks; an edge already present is not counted twice.
		Collection<mxCell> incomeLinks = new HashSet<mxCell>();
		Collection<mxCell> outcomeLinks = new HashSet<mxCell>();

		separateLinks(task, incomeLinks, outcomeLinks);

		validateIncomeLinks(results, task, incomeLinks);
		// Both checks always run, so one task can receive two results.
		validateOutcomelinks(results, task, outcomeLinks);
	}

	private void separateLinks(mxCell task, Collection<mxCell> incomeLinks,
		Collection<mxCell> outcomeLinks) {

		for (int edgeIndex = 0; edgeIndex < task.getEdgeCount(); edgeIndex++) {

			mxCell link = (mxCell) task.getEdgeAt(edgeIndex);

			// The target test comes first, so an edge whose source and target are both the task is
			// counted only as incoming.
			if (WorkflowDesignerUtil.getLinkTarget(link) == task) {

				incomeLinks.add(link);

			} else if (WorkflowDesignerUtil.getLinkSource(link) == task) {

				outcomeLinks.add(link);
			}
		}
	}

	private void validateIncomeLinks(Collection<IValidationResult> results,
		mxCell task, Collection<mxCell> incomeLinks) {

		if (incomeLinks.isEmpty()) {

			results.add(new ValidationResult().addId(task.getId()).setMessage(
				NO_INCOME_LINKS));
		}

	}

	private void validateOutcomelinks(Collection<IValidationResult> results,
		mxCell task, Collection<mxCell> outcomeLinks) {

		if (outcomeLinks.isEmpty()) {

			results.add(new ValidationResult().addId(task.getId()).setMessage(
				NO_OUTCOME_LINK));

		} else if (outcomeLinks.size() > TASK_OUTCOMES_COUNT) {

			results.add(getValidationResultForOutcomes(task, outcomeLinks));
		}
	}

	private ValidationResult getValidationResultForOutcomes(mxCell task,
		Iterable<mxCell> outcomeLinks) {

		ValidationResult ret = new ValidationResult();

		ret.addId(task.getId()).setMessage(TOO_MANY_OUTCOME_LINKS);

		for (mxCell link : outcomeLinks) {

			ret.addId(link.getId());
		}

		return ret;
	}

	@Override
	public int getOrder() {

		// Order 11 runs this after the end checks (7) and before rule outcomes (12).
		return 11;
	}
}
