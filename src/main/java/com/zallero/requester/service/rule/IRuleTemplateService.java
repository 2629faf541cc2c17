package com.zallero.requester.service.rule;

import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.service.IBaseService;

import java.util.Set;

/**
 * Service for business rule templates and their parameters.
 */
public interface IRuleTemplateService extends IBaseService<BusinessRuleTemplate, Long> {

    /**
     * Returns count of rules linked to given rule template
     *
     * @param templateId
     * @return
     */
    public int getLinkedRulesCount(Long templateId);

    /**
     * Removes params whose name is in the set and returns the template, merged only if something
     * was removed.
     */
    public BusinessRuleTemplate deleteParams(long ruleTemplateId, Set<String> paramNames);

}
