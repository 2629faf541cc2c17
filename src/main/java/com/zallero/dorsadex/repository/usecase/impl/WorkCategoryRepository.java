/*
 * Reads work category data for listings. It returns the names of undeleted categories of one
 * executing type, and a grouping of undeleted work settings under their category names. Both
 * results are sorted by name.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IWorkCategoryRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository
public class WorkCategoryRepository extends GenericRepository<WorkCategory, Long> implements IWorkCategoryRepository {

    @Override
    public List<String> getCategoriesNamesByType(ExecutingTypeEnum executingType) {
        return getSession().createQuery("select c.name from WorkCategory c where c.executingType = :type"
                + " and c.deleted = false order by c.name", String.class)
                .setParameter("type", executingType)
                .list();
    }

    /**
     * For each category, the public id and name of its work settings.
     */
    @Override
    public Map<String, List<Pair<String, String>>> getTasksToWorksettingMap() {
        List<Object[]> rows = getSession().createQuery("select c.name, ws.publicId, ws.name from WorkSetting ws"
                + " join ws.category c where c.deleted = false and ws.deleted = false order by c.name, ws.name",
                Object[].class)
                .list();
        // LinkedHashMap keeps the query's order, so keys come out in category-name order and each
        // list stays sorted by setting name.
        Map<String, List<Pair<String, String>>> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            // Each category gets its list the first time its name appears. Example: rows (A, p1,
            // x), (A, p2, y), (B, p3, z) give A to [(p1, x), (p2, y)] and B to [(p3, z)].
            // Categories without undeleted settings never appear.
            result.computeIfAbsent((String) row[0], k -> new ArrayList<>()).add(Pair.of((String) row[1], (String) row[2]));
        }
        return result;
    }
}
