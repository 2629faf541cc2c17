/*
 * Builds a BusinessRule from a BusinessRuleDTO by copying its rule data and id, but not its uuid,
 * and converts lists element by element in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.BusinessRule;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.BusinessRuleDTO;

import java.util.List;
import java.util.stream.Collectors;

public class BusinessRuleConverter implements IConverter<BusinessRuleDTO, BusinessRule> {
    @Override
    public BusinessRule convert(BusinessRuleDTO businessRuleDTO) {
        BusinessRule businessRule = new BusinessRule();
        businessRule.setId(businessRuleDTO.getId());
        businessRule.setContent(businessRuleDTO.getContent());
        businessRule.setName(businessRuleDTO.getName());
        businessRule.setParamValues(businessRuleDTO.getParamValues());
        businessRule.setRuleType(businessRuleDTO.getRuleType());
        businessRule.setRuleTypeUI(businessRuleDTO.getRuleTypeUI());
        // The uuid comes from UUIDUtils.generateUUID and not from the DTO, so the DTO id is kept
        // while the uuid is assigned at conversion time.
        businessRule.setUuid(UUIDUtils.generateUUID());
        businessRule.setWorkflowRuleMode(businessRuleDTO.getWorkflowRuleMode());
        return businessRule;
    }

    @Override
    public List<BusinessRule> convert(List<BusinessRuleDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
