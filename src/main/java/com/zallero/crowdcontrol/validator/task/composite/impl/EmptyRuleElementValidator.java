/*
 * Reports each rule cell that has no rule UUID, or whose UUID finds no complete BusinessRule in
 * the context's rules map, adding one result with the cell id.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.ValidatorOrder;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.mxgraph.model.mxCell;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class EmptyRuleElementValidator extends GenericValidator {
	private static final String EMPTY_RULE = "The rule element must be defined.";

	@Override
	protected void onValidate(ValidationContext context, List<IValidationResult> result) {
		for (mxCell rule : context.getGraphModel().getRuleElements()) {
			String ruleUUID = WorkflowDesignerUtil.getRuleUUID(rule);
			// isBlank treats null, empty and whitespace-only UUIDs alike and short-circuits before
			// the map lookup.
			if (StringUtils.isBlank(ruleUUID) || isEmptyRule(context.getRules().get(ruleUUID))) {
				result.add(new ValidationResult().addId(rule.getId()).setMessage(EMPTY_RULE));
			}
		}
	}

	private boolean isEmptyRule(BusinessRule rule) {
		// A rule counts as defined only with a non-null UUID, name and rule type; a missing map
		// entry arrives here as null.
		return rule == null || rule.getUuid() == null || rule.getName() == null || rule.getRuleType() == null;
	}

	@Override
	public int getOrder() {
		return ValidatorOrder.EMPTY_RULE_ELEMENT_VALIDATOR;
	}

}
