/*
 * Builds business rules, rule templates and template parameters from paths through generic DTO
 * services and stores them through the rule repositories. Rules are cached by name for the life of
 * the service, so a later request for the same name returns the first result without reading the
 * database or the given content again. A rule is taken from the database when a row with its id
 * exists; otherwise it is saved with the content passed in. createBusinessRuleTemplate takes a
 * parameter list, such as the one createBusinessRuleTemplateParam returns, and points each
 * parameter at the new template.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.dorsadex.repository.rule.IBusinessRuleRepository;
import com.zallero.dorsadex.repository.rule.IRuleTemplateRepository;
import com.google.common.base.Preconditions;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.exception.AutomateMigrationException;
import com.dorsadex.service.automation.usecase.model.BusinessRuleDTO;
import com.dorsadex.service.automation.usecase.model.BusinessRuleTemplateDTO;
import com.dorsadex.service.automation.usecase.model.BusinessRuleTemplateParamDTO;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessRuleFlowService {

    private static final Logger logger = LoggerFactory.getLogger(WorkSettingFlowService.class);

    private final IGenericGenerateService<BusinessRuleTemplateParamDTO, BusinessRuleTemplateParam>
            businessRuleTemplateParamGenerateService;
    private final IGenericGenerateService<BusinessRuleTemplateDTO, BusinessRuleTemplate>
            businessRuleTemplateGenerateService;
    private final IGenericGenerateService<BusinessRuleDTO, BusinessRule> businessRuleGenerateService;

    private final IRuleTemplateRepository ruleTemplateRepository;
    private final IBusinessRuleRepository businessRuleRepository;

    /**
     * Name-to-rule cache. Only getBusinessRuleNoFromCache adds entries, nothing removes them, and
     * rules returned by the exception path are never added.
     */
    private final Map<String, BusinessRule> businessRuleMap;

    @Autowired
    public BusinessRuleFlowService(IRuleTemplateRepository ruleTemplateRepository,
                                   IBusinessRuleRepository businessRuleRepository) {
        businessRuleMap = new HashMap<>();

        businessRuleTemplateParamGenerateService = new GenericGenerateService<>(BusinessRuleTemplateParamDTO.class);
        businessRuleTemplateGenerateService = new GenericGenerateService<>(BusinessRuleTemplateDTO.class);
        businessRuleGenerateService = new GenericGenerateService<>(BusinessRuleDTO.class);

        this.ruleTemplateRepository = ruleTemplateRepository;
        this.businessRuleRepository = businessRuleRepository;
    }


    /**
     * The DTO is converted before the cache check because the cache key is the converted rule's
     * name. On a cache hit the converted rule is dropped and contentFromFile is ignored.
     */
    public BusinessRule createBusinessRule(Path path, String contentFromFile) {
        BusinessRule businessRule = null;

        try {
            BusinessRuleDTO businessRuleDTO = businessRuleGenerateService.processDTOObject(path);
            if (businessRuleDTO != null) {
                businessRule = businessRuleGenerateService.processObject(businessRuleDTO);
                if (businessRuleMap.get(businessRule.getName()) != null) {
                    return businessRuleMap.get(businessRule.getName());
                }
                return getBusinessRuleNoFromCache(contentFromFile, businessRule, path);
            } else {
                logger.error("Business Rule cannot be created");
                return null;
            }
        } catch (AutomateMigrationException e) {
            // When AutomateMigrationException is thrown, the rule with id 10 is looked up instead.
            // If no such row exists, the method returns whatever businessRule held when the
            // exception happened, which is null if conversion had not yet produced a rule.
            logger.error("File with business rule not found. Using default Blank: Approve everything");
            List<BusinessRule> businessRulesFromDatabase = businessRuleRepository.findByProperty("id", 10L);
            if (!businessRulesFromDatabase.isEmpty()) {
                businessRule = businessRulesFromDatabase.get(0);
            }
            return businessRule;
        }
    }

    /**
     * Looks the rule up by the id carried in the converted rule; a stored row wins and the file
     * content is not applied to it. contentFromFile is required only when no row exists: a null
     * value makes Preconditions throw IllegalArgumentException, with the path in its message,
     * before anything is saved. In both branches the returned rule is cached under the converted
     * rule's name.
     */
    private BusinessRule getBusinessRuleNoFromCache(String contentFromFile, BusinessRule businessRule, Path path) {
        List<BusinessRule> businessRulesFromDatabase = businessRuleRepository.findByProperty("id",
                businessRule.getId());
        if(!businessRulesFromDatabase.isEmpty()){
            BusinessRule businessRuleFromDatabase = businessRulesFromDatabase.get(0);
            businessRuleMap.put(businessRule.getName(), businessRuleFromDatabase);
            return businessRuleFromDatabase;
        } else {
            Preconditions.checkArgument(contentFromFile != null, "Was not able to load rule '%s' content from file", path);
            businessRule.setContent(contentFromFile);
            businessRuleRepository.saveOrUpdate(businessRule);
            businessRuleMap.put(businessRule.getName(), businessRule);
            return  businessRule;
        }
    }


    /**
     * Each parameter gets its template reference set before the template is saved, and only the
     * template is passed to saveOrUpdate here. A null template leaves the parameters untouched and
     * returns null.
     */
    public BusinessRuleTemplate createBusinessRuleTemplate(List<BusinessRuleTemplateParam> params, Path path) {
        BusinessRuleTemplateDTO businessRuleTemplateDTO = businessRuleTemplateGenerateService.processDTOObject(path);
        BusinessRuleTemplate businessRuleTemplate = businessRuleTemplateGenerateService.processObject
                (businessRuleTemplateDTO);
        if (businessRuleTemplate != null) {
            for (BusinessRuleTemplateParam param : params) {
                param.setTemplate(businessRuleTemplate);
            }
            ruleTemplateRepository.saveOrUpdate(businessRuleTemplate);
            return businessRuleTemplate;
        } else {
            logger.error("Business Rule Template cannot be created");
            return null;
        }
    }


    /**
     * A null list from the generic service becomes Collections.emptyList(), which is immutable, so
     * adding to the result fails in that case.
     */
    public List<BusinessRuleTemplateParam> createBusinessRuleTemplateParam(Path path) {
        List<BusinessRuleTemplateParam> businessRuleTemplateParams = businessRuleTemplateParamGenerateService
                .processList(path);
        if (businessRuleTemplateParams != null) {
            return businessRuleTemplateParams;
        } else {
            logger.error("List of Business Rule Template Param cannot be created");
            return Collections.emptyList();
        }
    }

}
