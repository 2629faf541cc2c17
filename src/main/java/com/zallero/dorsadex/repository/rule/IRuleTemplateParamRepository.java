/*
 * Repository contract for BusinessRuleTemplateParam entities keyed by Long, no extra methods.
 */
package com.zallero.dorsadex.repository.rule;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BusinessRuleTemplateParam;

public interface IRuleTemplateParamRepository extends IGenericRepository<BusinessRuleTemplateParam, Long> {
}
