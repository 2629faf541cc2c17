/*
 * Spring repository bean for QualificationRequirement entities, implementing its interface
 * entirely through the generic repository base.
 */
package com.zallero.dorsadex.repository.qualification.impl;

import com.zallero.dorsadex.repository.qualification.IQualificationRequirementRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.QualificationRequirement;
import org.springframework.stereotype.Repository;

@Repository
public class QualificationRequirementRepository extends GenericRepository<QualificationRequirement, Long> implements IQualificationRequirementRepository {
}
