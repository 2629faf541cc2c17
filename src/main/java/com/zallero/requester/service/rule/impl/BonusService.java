/*
 * Creates bonus strategies that join one business rule and one template, each looked up by a
 * numeric id given as text. createBonusStrategy resolves the rule and the template, attaches both
 * to a new strategy and saves it, all in the class-level transaction. The inherited generic
 * operations reach storage through getRepository.
 */
package com.zallero.requester.service.rule.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.rule.IBonusService;
import com.zallero.dorsadex.repository.rule.IBonusStrategyRepository;
import com.zallero.dorsadex.repository.rule.IBusinessRuleRepository;
import com.zallero.dorsadex.repository.template.ITemplateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BonusService extends BaseService<BonusStrategy, Long> implements IBonusService {

    @Autowired
    private IBonusStrategyRepository repository;
    @Autowired
    private IBonusStrategyRepository bonusStrategyRepository;
    @Autowired
    private IBusinessRuleRepository businessRuleRepository;
    @Autowired
    private ITemplateRepository templateRepository;

    @Override
    public BonusStrategy createBonusStrategy(String ruleId, String templateId) {
        BonusStrategy bonusStrategy = new BonusStrategy();
        // Long.valueOf throws NumberFormatException for an id such as "12a" or a null string, so
        // bad input fails before anything is saved.
        BusinessRule businessRule = businessRuleRepository.getById(Long.valueOf(ruleId));
        bonusStrategy.setBusinessRule(businessRule);
        Template template = templateRepository.getById(Long.valueOf(templateId));
        bonusStrategy.setTemplate(template);
        // The same instance handed to saveOrUpdate is returned, so the caller gets the object the
        // save acted on.
        bonusStrategyRepository.saveOrUpdate(bonusStrategy);
        return bonusStrategy;
    }

    @Override
    public IGenericRepository<BonusStrategy, Long> getRepository() {
        // The base-class operations use this field, while createBonusStrategy saves through
        // bonusStrategyRepository.
        return repository;
    }
}
