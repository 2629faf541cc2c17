/*
 * Looks up the parameters of a business rule template by code, alongside the generic operations
 * reached through getRepository. getTemplateParamsByCode puts the template and the code into one
 * property map and runs a single query, so a result has to match both.
 */
package com.zallero.requester.service.rule.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.rule.IRuleTemplateParamService;
import com.zallero.dorsadex.repository.rule.IRuleTemplateParamRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RuleTemplateParamService extends BaseService<BusinessRuleTemplateParam, Long> implements
		IRuleTemplateParamService {

	@Autowired
	private IRuleTemplateParamRepository ruleTemplateParamRepository;

	@Override
	protected IGenericRepository<BusinessRuleTemplateParam, Long> getRepository() {
		return ruleTemplateParamRepository;
	}

	@Override
	public List<BusinessRuleTemplateParam> getTemplateParamsByCode(
			BusinessRuleTemplate ruleTemplate, String paramCode) {
		Map<String, Object> propeties = new HashMap<String, Object>();
		// Because the template is part of the same query, a parameter with the right code that
		// belongs to another template is not returned.
		propeties.put("template", ruleTemplate);
		propeties.put("code", paramCode);
		return getRepository().findByProperties(propeties);
		
	}

}
