package com.zallero.requester.service.rule;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.service.IBaseService;

import java.util.Collection;
import java.util.List;

/**
 * Service for business rules, looked up by type, uuid or name.
 */
public interface IRuleService extends IBaseService<BusinessRule, Long> {

    /**
     * Returns rules by type
     *
     * @param type
     * @return
     */
    public List<BusinessRule> findByType(RuleTypeEnum type);

    /**
     * Get single rule by uuid
     *
     * @param uuid
     * @return
     */
    public BusinessRule getByUUID(String uuid, String... eagerAttributes);

    /**
     * Loads rules whose uuid is in the collection, fetching the named attributes eagerly.
     */
    public List<BusinessRule> getByUUIDs(Collection<String> UUIDs, String... eagerAttributes);

    /**
     * Returns any one rule with the given name when several share it.
     */
    public BusinessRule findAnyRuleByName(String name);

    /**
     * returns all rule types by rule type
     *
     * @param type
     * @return
     */
    public List<BusinessRule> getAllByType(RuleTypeEnum type);

    /**
     * returns default moderation adjudication rule used in templates
     *
     * @return
     */
    BusinessRule getDefaultModerationAdjudicationRule();

}
