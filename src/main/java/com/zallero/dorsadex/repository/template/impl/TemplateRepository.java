/*
 * Answers uuid-uniqueness questions for templates with one HQL query on the inherited session. All
 * other persistence comes from the generic base class.
 */
package com.zallero.dorsadex.repository.template.impl;

import com.zallero.dorsadex.repository.template.ITemplateRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Template;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class TemplateRepository extends GenericRepository<Template, Long> implements ITemplateRepository {

    /**
     * True when no template other than the given one has the uuid.
     */
    @Override
    public boolean isUuidAvailable(Long templateId, String uuid) {
        // When templateId is null the id exclusion is left out, so any template that already holds
        // the uuid makes it unavailable.
        Query<Long> query = getSession().createQuery("select t.id from Template t where t.uuid = :uuid"
                + (templateId == null ? "" : " and t.id <> :templateId"), Long.class)
                .setParameter("uuid", uuid);
        // The parameter is bound only when its clause was appended, because Hibernate rejects
        // binding a name the query does not contain.
        if (templateId != null) {
            query.setParameter("templateId", templateId);
        }
        // One row is enough to decide. For example, if template 5 holds the uuid and the check is
        // for template 5, no row comes back and the result is true.
        return query.setMaxResults(1).list().isEmpty();
    }
}
