/*
 * Builds a DiffInfo from the content strings of two business rules. The one-argument form loads
 * the stored rule with the same UUID through RuleService and delegates to the two-argument form.
 */
package com.zallero.requester.service.difference.impl;

import com.zallero.campaign.diff.DiffInfo;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.difference.ICompositeRuleDiffProvider;
import com.zallero.requester.service.rule.impl.RuleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompositeRuleDiffProvider implements ICompositeRuleDiffProvider {

	@Autowired
	private RuleService ruleService;

	@Override
	public DiffInfo getRuleDifference(BusinessRule yoursRule) {
		if (yoursRule == null) {
			throw new IllegalStateException("Composite rule for comparison is null");
		}

		// If no stored rule comes back, the delegate's null check throws IllegalStateException.
		BusinessRule theirsRule = ruleService.getByUUID(yoursRule.getUuid());

		return getRuleDifference(yoursRule, theirsRule);
	}

	@Override
	public DiffInfo getRuleDifference(BusinessRule yoursRule, BusinessRule theirsRule) {
		if (yoursRule == null || theirsRule == null) {
			throw new IllegalStateException("Composite rule for comparison is null");
		}
		return new DiffInfo(yoursRule.getContent(), theirsRule.getContent());
	}
}
