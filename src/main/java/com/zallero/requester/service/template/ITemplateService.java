/*
 * Declares persistence and rendering operations for Template entities on top of the generic base
 * service. These cover lookups by type, UUID and blank name, finding templates included by another
 * template's content, copying, refreshing versioned macro templates from files, and rendering a
 * FreeMarker template with a model into a string.
 */
package com.zallero.requester.service.template;

import com.zallero.requester.UpdateBaseTemplatesException;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.service.IBaseService;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ITemplateService extends IBaseService<Template, Long> {

	List<Template> getByType(TemplateTypeEnum type);

	List<Template> getTemplatesFromContent(Template template);

	Template getBlankByType(TemplateTypeEnum baseMachine);

	Template getByUUID(String templateUUID);

	void injectNewImportTemplates(String baseCodePrefix, String version) throws UpdateBaseTemplatesException;

	boolean isUuidAvailable(Long id, String uuid);

	String processTemplateIntoString(freemarker.template.Template template, Map<String, Object> model) throws IOException, TemplateException;

	Template copy(Long id, String name);

}
