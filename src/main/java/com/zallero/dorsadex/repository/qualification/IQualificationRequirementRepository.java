/*
 * Repository contract for QualificationRequirement entities with Long ids, adding no queries to
 * the generic one.
 */
package com.zallero.dorsadex.repository.qualification;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.QualificationRequirement;

public interface IQualificationRequirementRepository extends IGenericRepository<QualificationRequirement, Long> {
}
