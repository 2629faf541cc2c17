/*
 * Counts the rules linked to a rule template and removes named parameters from a template.
 * deleteParams loads the template and strips every parameter whose name is in the given set. Only
 * when something was removed does it call the set-rebuild helper and merge the template, all
 * within the class-level transaction.
 */
package com.zallero.requester.service.rule.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.rule.IRuleTemplateService;
import com.zallero.utils.HibernateUtils;
import com.zallero.dorsadex.repository.rule.IRuleTemplateRepository;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RuleTemplateService extends BaseService<BusinessRuleTemplate, Long> implements
        IRuleTemplateService {

    @Autowired
    private IRuleTemplateRepository ruleTemplateRepository;


    @Override
    public int getLinkedRulesCount(Long templateId) {
        // Preconditions.checkArgument throws IllegalArgumentException with this message for a null
        // id, before any query runs.
        Preconditions.checkArgument(templateId != null, "Rule template id cannot be null");
        return ruleTemplateRepository.getLinkedRulesCount(templateId);
    }

    @Override
    protected IGenericRepository<BusinessRuleTemplate, Long> getRepository() {
        return ruleTemplateRepository;
    }

    @Override
    public BusinessRuleTemplate deleteParams(long ruleTemplateId, Set<String> paramNames) {
        boolean updated = false;
        final BusinessRuleTemplate template = ruleTemplateRepository.getById(ruleTemplateId);
        // Removing through the iterator lets parameters be dropped while the collection is being
        // walked, without a ConcurrentModificationException.
        final Iterator<BusinessRuleTemplateParam> it = template.getParams().iterator();
        while (it.hasNext()) {
            final BusinessRuleTemplateParam param = it.next();
            // Names the template does not have are ignored. For parameters a, b and c with names
            // {b, x}, only b is removed and updated becomes true.
            if (paramNames.contains(param.getName())) {
                it.remove();
                updated = true;
            }
        }
        if (updated) {
            // Runs after the removals and before merge, on the reduced parameter collection.
            HibernateUtils.rebuildSetIfRequired(template.getParams());
            return ruleTemplateRepository.merge(template);
        } else {
            // When nothing was removed, no merge happens and the loaded template is returned as it
            // is.
            return template;
        }
    }
}
