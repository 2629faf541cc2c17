package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the link from the graph
 * model.
 */
@Component
public class LinkValidator extends GenericValidator {

	/** The validation message for no elements on source or target of the link. */
	private static final String NO_TERMINAL_ELEMENTS = "The connector must have source and target elements.";

	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		// A link missing either end is reported once by id, whichever end is absent.
		for (mxCell link : context.getGraphModel().getLinkElements()) {

			if (WorkflowDesignerUtil.getLinkSource(link) == null
				|| WorkflowDesignerUtil.getLinkTarget(link) == null) {

				results.add(new ValidationResult().addId(link.getId())
					.setMessage(NO_TERMINAL_ELEMENTS));
			}
		}
	}

	@Override
	public int getOrder() {

		// Runs before the start, end, task and rule checks, which look up link sources and
		// targets.
		return 5;
	}
}
