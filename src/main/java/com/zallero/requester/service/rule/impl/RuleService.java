/*
 * Manages business rules: lookups by type, uuid and name, a guarded delete and a save that stamps
 * dates. delete loads the rule and checks in turn whether questions, use case settings, account
 * preferences, campaign mappings or workforce refer to it. It calls the base delete only when none
 * of them does. Most read methods run in read-only transactions, while save, delete and
 * getAllByType use the class-level read-write one.
 */
package com.zallero.requester.service.rule.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.usecase.QuestionParamType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.dorsadex.repository.campaign.ICampaignMapRepository;
import com.zallero.dorsadex.repository.question.IQuestionRuleMapRepository;
import com.zallero.dorsadex.repository.rule.IBusinessRuleRepository;
import com.zallero.dorsadex.repository.usecase.IWorkSettingItemRepository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RuleService extends BaseService<BusinessRule, Long> implements IRuleService {

    /**
     * getDefaultModerationAdjudicationRule matches this exact name, so if the stored rule is
     * renamed that method returns null.
     */
    private static final String DEFAULT_MODERATION_ADJUDICATION_RULE_NAME = "Moderation (1+0 approve all)";

    @Autowired
    private IBusinessRuleRepository businessRuleRepository;

    @Autowired
    private IWorkSettingItemRepository workSettingItemRepository;

    @Autowired
    private ICampaignMapRepository campaignMapRepository;

    @Autowired
    private IQuestionRuleMapRepository questionRuleMapRepository;

    @Autowired
    private IAccountService accountService;

    @Autowired
    private IWorkforceService workforceService;
    
	@Override
	@Transactional(readOnly = true)
	public List<BusinessRule> findByType(RuleTypeEnum type) {
		// Returns every rule whose ruleType equals the given type; this may be an empty list.
		return businessRuleRepository.findByProperty("ruleType", type);
	}

	@Override
	@Transactional(readOnly = true)
	public BusinessRule getByUUID(String uuid, String... eagerAttributes) {
		List<BusinessRule> byProperty = businessRuleRepository.findByProperty("uuid", uuid);
		for(BusinessRule rule: byProperty){
			// Loads each match's lazy template while the session is still open, so callers can
			// read getTemplate() after the read-only transaction has ended.
			Hibernate.initialize(rule.getTemplate());
		}
		if(CollectionUtils.isNotEmpty(byProperty)){
			// If several rules share the uuid, only the first in query order is returned; if none
			// matches, the result is null.
			return byProperty.get(0);
		}
		return null;
	}

    @Override
    @Transactional(readOnly = true)
    public List<BusinessRule> getByUUIDs(Collection<String> UUIDs, String... eagerAttributes) {
        return businessRuleRepository.findEager("uuid", UUIDs, eagerAttributes);
    }

    /* (non-Javadoc)
     * @see com.zallero.requester.service.rule.IRuleService#findAnyRuleByName(java.lang.String)
     */
    @Override
    @Transactional(readOnly = true)
    public BusinessRule findAnyRuleByName(String name) {
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        // Equality on name is the only criterion given to findAny.
        criteria.add(SimpleCriteriaBuilder.Expression.forName("name").eq(name));
        return businessRuleRepository.findAny(criteria);
    }

    /* (non-Javadoc)
     * @see com.zallero.requester.service.rule.IRuleService#getAllByType(com.zallero.requester.model.enums.RuleTypeEnum)
     */
    @Override
    public List<BusinessRule> getAllByType(RuleTypeEnum type) {
        // Runs the same ruleType query as findByType, but through getRepository and without the
        // read-only flag.
        return getRepository().findByProperty("ruleType", type);
    }

    /* (non-Javadoc)
     * @see com.zallero.requester.service.rule.IRuleService#getDefaultModerationAdjudicationRule()
     */
    @Override
    @Transactional(readOnly = true)
    public BusinessRule getDefaultModerationAdjudicationRule() {
        final List<BusinessRule> rules = businessRuleRepository.findByProperty("name", DEFAULT_MODERATION_ADJUDICATION_RULE_NAME);
        if (CollectionUtils.isNotEmpty(rules)) {
            // Takes the first rule that has the default name and ignores any others with the same
            // name.
            return rules.iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public boolean delete(Long id) {
        // Each check below runs only while result is still true, so the first usage found skips
        // the remaining queries. For example, a rule referenced by a question never reaches the
        // account or workforce checks and is reported as not deleted.
        BusinessRule rule = getRepository().getById(id);

        boolean result = true;
        if (isUsedInQuestions(rule)) {
            result = false;
        }
        if (result && isUsedInUsecase(rule)) {
            result = false;
        }
        if (result && accountService.isUsedInPreferences(rule)) {
            result = false;
        }
        if (result && isUsedInCampaignMap(rule)) {
            result = false;
        }
        if (result && workforceService.isRuleUsedInWorkforce(rule)) {
            result = false;
        }
        if (result) {
            // The base delete receives the loaded entity rather than the id, and its result
            // becomes the return value.
            result = super.delete(rule);
        }
        return result;
    }

    @Override
    public BusinessRule save(BusinessRule rule) {
        // A single Date instance is shared, so a new rule gets identical created and modification
        // times.
        final Date date = new Date();
        // A null id marks an unsaved rule. A rule that already exists keeps its created date and
        // only gets a new modification date.
        if (rule.getId() == null) {
            rule.setCreatedDate(date);
        }
        rule.setModificationDate(date);
        return super.save(rule);
    }


    @Override
    protected IGenericRepository<BusinessRule, Long> getRepository() {
        return businessRuleRepository;
    }

    /**
     * Defines if there are any questions using passed businessRule
     *
     * @param businessRule
     * @return true - businessRule is used in questions.
     *         false - businessRule is not used.
     */
    private boolean isUsedInQuestions(BusinessRule businessRule) {
        // Counts question-rule mappings that reference the rule; any count above zero blocks
        // delete.
        return (questionRuleMapRepository.countByProperty("businessRule", businessRule) > 0);
    }

    /**
     * Defines if there are any question work setting items which adjudication/qualification rule is the same
     *
     * @param businessRule rule to search value
     * @return true - businessRule is used in usecase settings.
     *         false - businessRule is not used.
     */
    private boolean isUsedInUsecase(BusinessRule businessRule) {
        Map<String, Object> props = new HashMap<String, Object>();
        // Only items of the adjudication-rule or qualification-rule parameter type are counted.
        props.put("type", Arrays.asList(QuestionParamType.ADJUDICATION_RULE, QuestionParamType.QUALIFICATION_RULE));
        // The value property is compared with the rule id as text, so rule 42 is matched against
        // the string "42".
        props.put("value", businessRule.getId().toString());
        return workSettingItemRepository.countByProperties(props) > 0;
    }

    /**
     * Defines if there are any campaign mappings using passed businessRule
     *
     * @param businessRule
     * @return true - businessRule is used in campaign mappings.
     *         false - businessRule is not used.
     */
    private boolean isUsedInCampaignMap(BusinessRule businessRule) {
        // Counts campaign mappings that reference the rule; any count above zero blocks delete.
        return (campaignMapRepository.countByProperty("businessRule", businessRule) > 0);
    }
}
