/*
 * Template persistence through the generic repository, with one extra query that checks whether a
 * uuid is unused.
 */
package com.zallero.dorsadex.repository.template;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Template;

public interface ITemplateRepository extends IGenericRepository<Template, Long> {

    boolean isUuidAvailable(Long templateId, String uuid);
}
