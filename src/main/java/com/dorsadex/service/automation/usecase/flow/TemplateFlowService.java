/*
 * Resolves a Template for a given version from a file, reusing existing ones before creating new
 * ones. createTemplate converts the file, derives a versioned name, and looks it up first in an
 * in-memory map, then in the repository by name and type. Only when both miss does it fill in
 * content and creation date, save the template and remember it in the map. A missing file falls
 * back to the stored "Blank" BASE_MACHINE template.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.dorsadex.repository.template.ITemplateRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.TemplateDTO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateFlowService {
    private static final Logger logger = LoggerFactory.getLogger(TemplateFlowService.class);

    private final IGenericGenerateService<TemplateDTO, Template> templateGenerateService;
    private final ITemplateRepository templateRepository;
    /**
     * Cache keyed by versioned name plus type: name Report, version 2 and type T give the key
     * "Report 2 T". It lives as long as this service instance, is not synchronized, and is filled
     * only by newly saved templates, not by ones found in the repository.
     */
    private final Map<String, Template> templateMap = new HashMap<>();

    @Autowired
    public TemplateFlowService(ITemplateRepository templateRepository) {
        this.templateGenerateService = new GenericGenerateService<>(TemplateDTO.class);
        this.templateRepository = templateRepository;
    }

    public Template createTemplate(String version, Path pathForTemplate, String content) {
        // Without a file the version and content are ignored, and the result is null if no blank
        // template is stored.
        if (!Files.exists(pathForTemplate)) {
            return getTemplate("Blank", TemplateTypeEnum.BASE_MACHINE);
        }
        TemplateDTO templateDTO = templateGenerateService.processDTOObject(pathForTemplate);
        Template template = templateGenerateService.processObject(templateDTO);
        Template returnTemplate;
        if (template != null) {
            String templateName = template.getName() + " " + version;
            Template templateFromCache = templateMap.get(templateName + " " + template.getType());
            if (templateFromCache != null) {
                returnTemplate = templateFromCache;
            } else {
                returnTemplate = getTemplateNoFromCache(content, template, templateName);
            }
        } else {
            logger.error("Template cannot be created");
            returnTemplate = null;
        }
        return returnTemplate;
    }

    /**
     * content is used only here, when nothing with the same name and type exists yet; a template
     * found in the database is returned unchanged.
     */
    private Template getTemplateNoFromCache(String content, Template template, String templateName) {
        Template returnTemplate;
        Template templateFromDatabase = getTemplate(templateName, template.getType());
        if (templateFromDatabase != null) {
            returnTemplate = templateFromDatabase;
        } else {
            template.setName(templateName);
            template.setContent(content);
            template.setCreationDate(new Date());
            templateRepository.saveOrUpdate(template);
            templateMap.put(templateName + " " + template.getType(), template);
            returnTemplate = template;
        }
        return returnTemplate;
    }

    private Template getTemplate(String name, TemplateTypeEnum type) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("name", name);
        properties.put("type", type);
        List<Template> templates = templateRepository.findByProperties(properties);
        if (!templates.isEmpty()) {
            return templates.get(0);
        } else {
            return null;
        }
    }
}
