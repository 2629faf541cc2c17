/*
 * Looks up the distinct text values of run tags that contain a given fragment, ignoring case, on
 * top of the shared generic repository base.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunTagRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RunTag;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class RunTagRepository extends GenericRepository<RunTag, Long> implements IRunTagRepository {

    @Override
    public List<String> findByContentPart(String part, int maxRecords) {
        // A null part becomes the pattern "%%", which matches every value; part "Ab" becomes
        // "%ab%". Matches come back sorted and capped at maxRecords.
        return getSession().createQuery("select distinct t.value from RunTag t where lower(t.value) like :part"
                + " order by t.value", String.class)
                .setParameter("part", "%" + (part == null ? "" : part.toLowerCase()) + "%")
                .setMaxResults(maxRecords)
                .list();
    }
}
