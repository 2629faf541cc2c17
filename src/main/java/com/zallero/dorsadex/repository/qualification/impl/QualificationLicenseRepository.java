/*
 * Spring repository bean backing the QualificationLicense contract. The generic Hibernate
 * repository base supplies every operation, because the class declares none of its own.
 */
package com.zallero.dorsadex.repository.qualification.impl;

import com.zallero.dorsadex.repository.qualification.IQualificationLicenseRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.QualificationLicense;
import org.springframework.stereotype.Repository;

@Repository
public class QualificationLicenseRepository extends GenericRepository<QualificationLicense, Long> implements IQualificationLicenseRepository {
}
