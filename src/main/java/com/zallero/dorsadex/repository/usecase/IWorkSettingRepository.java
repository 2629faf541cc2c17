/*
 * Repository contract for work settings. It adds a count tied to a qualification preset id and a
 * bulk lookup of titles keyed by setting id.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.usecase.WorkSetting;
import java.util.Map;
import java.util.Set;

public interface IWorkSettingRepository extends IGenericRepository<WorkSetting, Long> {

    int getCountByQualificationPresetId(Long qualificationPresetId);

    Map<Long, String> getWorkSettingTitleMap(Set<Long> workSettingIds);
}
