package com.zallero.appliance.freemarker;

import com.zallero.appliance.impl.DbTemplateLoader;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

/**
 * The FreeMarker configuration of the task renderer: templates are looked up by uuid in the database,
 * then on the classpath (the macros of /ftl/moderation.ftl).
 * It is the primary one, ahead of the view configuration the web starter adds. The loader is
 * reached lazily, as the services it needs render templates through this configuration.
 */
@org.springframework.context.annotation.Configuration
public class FreemarkerConfig {

	@Bean
	public DbTemplateLoader dbTemplateLoader() {
		return new DbTemplateLoader();
	}

	@Bean
	@Primary
	public Configuration freemarkerConfiguration(@Lazy DbTemplateLoader dbTemplateLoader) {
		// Fixes template behaviour to the 2.3.23 rules; raising it may change rendered output.
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
		// Order sets precedence: a database template shadows a classpath one of the same name.
		configuration.setTemplateLoader(new MultiTemplateLoader(new TemplateLoader[] { dbTemplateLoader,
				new ClassTemplateLoader(FreemarkerConfig.class, "/") }));
		configuration.setDefaultEncoding("UTF-8");
		return configuration;
	}
}
