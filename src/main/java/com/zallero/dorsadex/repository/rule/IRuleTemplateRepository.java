/*
 * Repository contract for business rule templates, adding a count of the rules linked to one
 * template.
 */
package com.zallero.dorsadex.repository.rule;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BusinessRuleTemplate;

public interface IRuleTemplateRepository extends IGenericRepository<BusinessRuleTemplate, Long> {

    int getLinkedRulesCount(Long templateId);
}
