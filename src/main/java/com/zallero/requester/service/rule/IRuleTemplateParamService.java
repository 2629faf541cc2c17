package com.zallero.requester.service.rule;

import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.requester.service.IBaseService;

import java.util.List;

/**
 * Service for the parameters of business rule templates.
 */
public interface IRuleTemplateParamService extends IBaseService<BusinessRuleTemplateParam, Long> {

    /**
     * Get rule template params by code for given rule template
     *
     * @param ruleTemplate
     * @param paramCode
     * @return
     */
    public List<BusinessRuleTemplateParam> getTemplateParamsByCode(
            BusinessRuleTemplate ruleTemplate, String paramCode);

}
