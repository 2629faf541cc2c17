/*
 * Renders a template's stored content with FreeMarker through the template service, using a fresh
 * Configuration on every call. Any failure is logged under the template name and yields an empty
 * string.
 */
package com.zallero.objective.impl;

import com.zallero.requester.model.Template;
import com.zallero.requester.service.template.ITemplateService;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;

import java.io.StringReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateProcessor {

	private static final Logger logger = LoggerFactory.getLogger(TemplateProcessor.class);

	@Autowired
	private ITemplateService templateService;

	public String process(Template template, Map<String, Object> model) {
		String result = "";
		Configuration configuration = new Configuration();
		StringTemplateLoader templateLoader = new StringTemplateLoader();
		configuration.setTemplateLoader(templateLoader);

		try {
			freemarker.template.Template freemarkerTemplate = new freemarker.template.Template(template.getName(),
					new StringReader(template.getContent()), configuration);
			result = templateService.processTemplateIntoString(freemarkerTemplate, model);
		} catch (Exception e) {
			logger.error(template.getName(), e);
		}

		// Turns each literal backslash-r-backslash-n text sequence in the output into a real
		// newline.
		return result.replaceAll("\\\\r\\\\n", "\n");
	}
}
