/*
 * Turns raw template text into a parsed FreeMarker template.
 */
package com.zallero.requester.service.template;

import freemarker.template.Template;

import java.io.IOException;

public interface IFreemarkerTemplateService {

	Template getTemplate(String templateContent) throws IOException;

}
