/*
 * For each rule cell, finds its business rule by UUID and skips the cell when the rule is absent
 * or its content is blank. The validator groups the rule's outgoing outcome links by outcome id
 * and compares those ids with the ids parsed from the rule content. It reports each expected id
 * with no link and each id carried by more than one link. Ids present on links but not in the
 * content produce no result.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.objective.impl.RuleUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.mxgraph.model.mxCell;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This <link>IValidator</link> implementation validates the rule outcomes from
 * the graph model.
 */
@Component
public class RuleOutcomesValidator extends GenericValidator {

	/** The validation message for duplicate outcomes. */
	private static final String DUPLICATE_OUTCOMES = "Duplicate outgoing connections '%s'.";

	/** The validation message for missing outcome. */
	private static final String MISSING_OUTCOME = "Missing outgoing connection '%s'.";

	@Override
	protected void onValidate(ValidationContext context,
		List<IValidationResult> results) {

		for (mxCell rule : context.getGraphModel().getRuleElements()) {

			// The map key is the UUID read from the cell, not the cell id.
			BusinessRule businessRule = context.getRules().get(
				WorkflowDesignerUtil.getRuleUUID(rule));
			if (businessRule != null
				&& StringUtils.isNotBlank(businessRule.getContent())) {

				Multimap<String, mxCell> outcomesMap = getOutcomeMap(rule);
				final Set<String> expectedOutcomeIds = RuleUtils
					.getOutcomesFromContent(businessRule.getContent());
				// keySet holds distinct ids only, so duplicates are caught through the multimap
				// values.
				final Set<String> actualOutcomeIds = outcomesMap.keySet();
				validateOutcomeIds(results, rule, outcomesMap,
					expectedOutcomeIds, actualOutcomeIds);
			}
		}
	}

	private Multimap<String, mxCell> getOutcomeMap(mxCell rule) {

		Multimap<String, mxCell> ret = ArrayListMultimap.create();

		for (int edgeIndex = 0; edgeIndex < rule.getEdgeCount(); edgeIndex++) {

			mxCell link = (mxCell) rule.getEdgeAt(edgeIndex);

			// Only outcome edges that start at this rule count; incoming links are ignored.
			if (WorkflowDesignerUtil.isOutcomeCell(link) && link.getSource() == rule) {

				String outcomeId = WorkflowDesignerUtil.getOutcomeId(link);

				// ArrayListMultimap keeps every link under its id. For example, two links both
				// labelled "yes" give a list of size 2.
				ret.put(outcomeId, link);
			}
		}

		return ret;
	}

	private void validateOutcomeIds(Collection<IValidationResult> results,
		mxCell rule, Multimap<String, mxCell> outcomesMap,
		Collection<String> expectedOutcomesIds, Collection<String> actualOutcomesIds) {

		// Missing-outcome results are added before duplicate results for the same rule.
		validateMissingOutcomes(results, rule, expectedOutcomesIds,
			actualOutcomesIds);
		validateDuplicateOutcomes(results, rule, outcomesMap, actualOutcomesIds);
	}

	private void validateDuplicateOutcomes(Collection<IValidationResult> results,
		mxCell rule, Multimap<String, mxCell> outcomesMap,
		Iterable<String> actualOutcomesIds) {

		for (String outcomeId : actualOutcomesIds) {

			Collection<mxCell> links = outcomesMap.get(outcomeId);
			// A size of 1 is the valid case; for example, links {yes: 2, no: 1} yield one result,
			// for "yes".
			if (links.size() > 1) {

				results.add(getValidationResultForDuplicateOutcomes(rule, outcomeId,
					links));
			}
		}
	}

	private ValidationResult getValidationResultForDuplicateOutcomes(mxCell rule,
		String outcomeId, Iterable<mxCell> links) {

		ValidationResult ret = new ValidationResult();

		// The result lists the rule id followed by each offending link id.
		ret.setMessage(String.format(DUPLICATE_OUTCOMES, outcomeId)).addId(
			rule.getId());

		for (mxCell badLink : links) {

			ret.addId(badLink.getId());
		}

		return ret;
	}

	private void validateMissingOutcomes(Collection<IValidationResult> results,
		mxCell rule, Collection<String> expectedOutcomesIds,
		Collection<String> actualOutcomesIds) {

		// subtract returns a new collection of expected minus actual. For example, expected {yes,
		// no, maybe} and actual {yes} give {no, maybe} and two results.
		Collection<String> missingOutcomes = CollectionUtils.subtract(
			expectedOutcomesIds, actualOutcomesIds);
		for (String outcomeId : missingOutcomes) {

			results.add(new ValidationResult().setMessage(
				String.format(MISSING_OUTCOME, outcomeId)).addId(rule.getId()));
		}
	}

	@Override
	public int getOrder() {

		// Order 12 is the highest value among these validators, so rule outcomes are checked after
		// the task checks.
		return 12;
	}
}
