/*
 * Parses template text supplied at runtime into FreeMarker templates, using the shared
 * configuration selected by qualifier.
 */
package com.zallero.requester.service.template.impl;

import com.zallero.requester.service.template.IFreemarkerTemplateService;
import com.zallero.utils.UUIDUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FreemarkerTemplateService implements IFreemarkerTemplateService {

	@Autowired
	@Qualifier("freemarkerConfiguration")
	private Configuration configuration;

	@Override
	public Template getTemplate(String templateContent) throws IOException {
		// The configuration's whole template cache is emptied on every call, before the new
		// template is built.
		configuration.clearTemplateCache();
		// A freshly generated UUID serves as the template name, so each call gets a distinct name.
		// The content is read from the given string, not loaded by name.
		return new Template(UUIDUtils.generateUUID(), new StringReader(templateContent), configuration);
	}

}
