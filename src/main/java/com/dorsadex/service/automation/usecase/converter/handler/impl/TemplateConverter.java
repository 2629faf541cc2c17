/*
 * Builds a Template from a TemplateDTO by copying name, content, origination, status and type. It
 * adds a uuid and a new ChainVersion, neither read from the DTO. Lists map in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Template;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.TemplateDTO;

import java.util.List;
import java.util.stream.Collectors;

public class TemplateConverter implements IConverter<TemplateDTO, Template> {
    @Override
    public Template convert(TemplateDTO templateDTO) {
        Template template = new Template();
        template.setName(templateDTO.getName());
        template.setContent(templateDTO.getContent());
        template.setOrigination(templateDTO.getOrigination());
        template.setStatus(templateDTO.getStatus());
        template.setType(templateDTO.getType());
        // Uuid and version are the only values the DTO cannot supply.
        template.setUuid(UUIDUtils.generateUUID());
        template.setVersion(new ChainVersion());
        return template;
    }

    @Override
    public List<Template> convert(List<TemplateDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
