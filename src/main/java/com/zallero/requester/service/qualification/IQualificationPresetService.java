/*
 * Declares the service contract for qualification presets: the inherited generic operations plus a
 * lookup of the presets tied to one qualification requirement.
 */
package com.zallero.requester.service.qualification;

import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IQualificationPresetService extends IBaseService<QualificationPreset, Long> {

    List<QualificationPreset> getByRequirement(QualificationRequirement qualificationRequirement);
}
