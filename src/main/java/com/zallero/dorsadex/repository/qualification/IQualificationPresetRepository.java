/*
 * Repository contract for qualification presets, with one extra lookup that returns the presets
 * including a given qualification requirement.
 */
package com.zallero.dorsadex.repository.qualification;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import java.util.List;

public interface IQualificationPresetRepository extends IGenericRepository<QualificationPreset, Long> {

    List<QualificationPreset> getByRequirement(QualificationRequirement requirement);
}
