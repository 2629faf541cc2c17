/*
 * Builds a BusinessRuleTemplateParam from its DTO by copying code, name, description, type and
 * default value, with nothing generated. Lists map one to one in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.BusinessRuleTemplateParamDTO;

import java.util.List;
import java.util.stream.Collectors;

public class BusinessRuleTemplateParamConverter implements IConverter<BusinessRuleTemplateParamDTO, BusinessRuleTemplateParam> {
    @Override
    public BusinessRuleTemplateParam convert(BusinessRuleTemplateParamDTO businessRuleTemplateParamDTO) {
        BusinessRuleTemplateParam businessRuleTemplate = new BusinessRuleTemplateParam();
        businessRuleTemplate.setCode(businessRuleTemplateParamDTO.getCode());
        businessRuleTemplate.setName(businessRuleTemplateParamDTO.getName());
        businessRuleTemplate.setDescription(businessRuleTemplateParamDTO.getDescription());
        businessRuleTemplate.setType(businessRuleTemplateParamDTO.getType());
        businessRuleTemplate.setDefaultValue(businessRuleTemplateParamDTO.getDefaultValue());
        return businessRuleTemplate;
    }

    @Override
    public List<BusinessRuleTemplateParam> convert(List<BusinessRuleTemplateParamDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
