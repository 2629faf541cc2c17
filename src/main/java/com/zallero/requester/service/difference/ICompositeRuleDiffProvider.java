/*
 * Declares how a DiffInfo is built for a business rule, either from one rule alone or from two
 * rules.
 */
package com.zallero.requester.service.difference;

import com.zallero.campaign.diff.DiffInfo;
import com.zallero.requester.model.BusinessRule;

public interface ICompositeRuleDiffProvider {

	DiffInfo getRuleDifference(BusinessRule yoursRule);

	DiffInfo getRuleDifference(BusinessRule yoursRule, BusinessRule theirsRule);

}
