/*
 * Reads work setting aggregates. One is the number of undeleted settings that reference a
 * qualification preset through a qualifications-type item. The other is an id-to-name map for a
 * given set of setting ids.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IWorkSettingRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.usecase.QuestionParamType;
import com.zallero.requester.model.usecase.WorkSetting;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Repository;

@Repository
public class WorkSettingRepository extends GenericRepository<WorkSetting, Long> implements IWorkSettingRepository {

    /**
     * Work settings not deleted whose qualifications item names the preset.
     */
    @Override
    public int getCountByQualificationPresetId(Long qualificationPresetId) {
        // The item value is compared as text, so the preset id is turned into a string first. The
        // distinct count counts a setting once even when several of its items name the preset.
        Long count = getSession().createQuery("select count(distinct ws.id) from WorkSetting ws join ws.items i"
                + " where ws.deleted = false and i.type = :type and i.value = :presetId", Long.class)
                .setParameter("type", QuestionParamType.QUALIFICATIONS)
                .setParameter("presetId", String.valueOf(qualificationPresetId))
                .uniqueResult();
        // A null aggregate becomes zero, and the long count is narrowed to int.
        return count == null ? 0 : count.intValue();
    }

    @Override
    public Map<Long, String> getWorkSettingTitleMap(Set<Long> workSettingIds) {
        Map<Long, String> result = new HashMap<>();
        // Null or empty input returns an empty mutable map without querying, which also avoids
        // binding an empty in-list.
        if (workSettingIds == null || workSettingIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select ws.id, ws.name from WorkSetting ws where ws.id in (:ids)",
                Object[].class)
                .setParameterList("ids", workSettingIds)
                .list();
        for (Object[] row : rows) {
            // Ids with no matching row are absent from the map. Deleted settings are still
            // included, since no deleted filter applies here.
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }
}
