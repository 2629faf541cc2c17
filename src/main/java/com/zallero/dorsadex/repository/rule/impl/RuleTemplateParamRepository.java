/*
 * Spring repository bean for BusinessRuleTemplateParam entities with Long ids. It takes every
 * operation from GenericRepository and declares no methods of its own.
 */
package com.zallero.dorsadex.repository.rule.impl;

import com.zallero.dorsadex.repository.rule.IRuleTemplateParamRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import org.springframework.stereotype.Repository;

@Repository
public class RuleTemplateParamRepository extends GenericRepository<BusinessRuleTemplateParam, Long> implements IRuleTemplateParamRepository {
}
