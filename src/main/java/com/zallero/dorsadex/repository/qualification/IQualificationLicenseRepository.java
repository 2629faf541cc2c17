/*
 * Repository contract for QualificationLicense entities keyed by Long, adding nothing beyond the
 * generic contract.
 */
package com.zallero.dorsadex.repository.qualification;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.QualificationLicense;

public interface IQualificationLicenseRepository extends IGenericRepository<QualificationLicense, Long> {
}
