/*
 * Declares lookup of a FreeMarker Template by id and sub-identity.
 */
package com.zallero.objective;

import freemarker.template.Template;

import java.io.IOException;

public interface IMailTemplateService {
    Template getTemplate(String templateId, String subIdentity) throws IOException;
}
