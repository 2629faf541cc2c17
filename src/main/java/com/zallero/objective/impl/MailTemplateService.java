package com.zallero.objective.impl;

import com.zallero.objective.IMailTemplateService;

import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.SpringTemplateLoader;

@Service
public class MailTemplateService implements ApplicationContextAware, IMailTemplateService {

	private ApplicationContext ctx;

	/**
	 * Return a freemarker template loaded from the given templates directory.
	 */
	@Override
	public Template getTemplate(String templateName, String templatesDirectory) throws IOException {
		// Templates are read as resources, so they also load when they sit inside a jar.
		TemplateLoader templateLoader = new SpringTemplateLoader(ctx, templatesDirectory);
		// A fresh Configuration is built per call, so templates are not cached between calls.
		Configuration configuration = new Configuration();
		configuration.setTemplateLoader(templateLoader);

		Template template = configuration.getTemplate(templateName);

		return template;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;
	}

}
