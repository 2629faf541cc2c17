/*
 * Builds a BusinessRuleTemplate from a BusinessRuleTemplateDTO by copying content, name and
 * description, with no generated values. Lists map element by element in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.BusinessRuleTemplate;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.BusinessRuleTemplateDTO;

import java.util.List;
import java.util.stream.Collectors;

public class BusinessRuleTemplateConverter implements IConverter<BusinessRuleTemplateDTO, BusinessRuleTemplate> {
    @Override
    public BusinessRuleTemplate convert(BusinessRuleTemplateDTO businessRuleTemplateDTO) {
        BusinessRuleTemplate businessRuleTemplate = new BusinessRuleTemplate();
        businessRuleTemplate.setContent(businessRuleTemplateDTO.getContent());
        businessRuleTemplate.setName(businessRuleTemplateDTO.getName());
        businessRuleTemplate.setDescription(businessRuleTemplateDTO.getDescription());
        return businessRuleTemplate;
    }

    @Override
    public List<BusinessRuleTemplate> convert(List<BusinessRuleTemplateDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
