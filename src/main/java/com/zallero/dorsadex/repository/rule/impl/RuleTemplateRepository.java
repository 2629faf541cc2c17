/*
 * Spring repository for BusinessRuleTemplate entities that also counts how many business rules are
 * built from a given template.
 */
package com.zallero.dorsadex.repository.rule.impl;

import com.zallero.dorsadex.repository.rule.IRuleTemplateRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.BusinessRuleTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RuleTemplateRepository extends GenericRepository<BusinessRuleTemplate, Long> implements IRuleTemplateRepository {

    @Override
    public int getLinkedRulesCount(Long templateId) {
        // A null id is rejected up front rather than run as a query that could match no rule.
        if (templateId == null) {
            throw new IllegalArgumentException("Template id is required");
        }
        Long count = getSession().createQuery("select count(r.id) from BusinessRule r where r.template.id = :templateId",
                Long.class)
                .setParameter("templateId", templateId)
                .uniqueResult();
        // A missing count result maps to 0, so callers always get a plain int.
        return count == null ? 0 : count.intValue();
    }
}
