package com.zallero.objective.impl;

import com.zallero.objective.IMailTemplateService;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class MailTemplateService implements ApplicationContextAware, IMailTemplateService {

	private ApplicationContext ctx;

	/**
	 * Return a freemarker template loaded from the given templates directory.
	 */
	@Override
	public Template getTemplate(String templateName, String templatesDirectory) throws IOException {
		// getFile requires the resource to exist on the file system; a resource packed in an
		// archive throws IOException.
		File file = ctx.getResource(templatesDirectory).getFile();
		TemplateLoader templateLoader = new FileTemplateLoader(file);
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
