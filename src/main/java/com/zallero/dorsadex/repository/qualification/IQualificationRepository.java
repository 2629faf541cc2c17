/*
 * Repository contract for custom qualifications. It covers the active and public subsets, lookup
 * by name, a type or group, the internal flag, criteria search and count, the built-in
 * qualifications, and a per-workforce summary for one qualification.
 */
package com.zallero.dorsadex.repository.qualification;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.qualification.QualificationWorkforceDTO;
import java.util.List;

public interface IQualificationRepository extends IGenericRepository<CustomQualification, Long> {

    List<CustomQualification> getActivePublicCustomQualifications();

    List<CustomQualification> getActiveCustomQualifications();

    List<CustomQualification> findByName(String name, boolean activeOnly);

    List<CustomQualification> getByCustomCriteria(SimpleCriteriaBuilder criteria);

    int getCountByCustomCriteria(SimpleCriteriaBuilder criteria);

    /**
     * The next three are typed as the broader Qualification, so an implementation may return
     * built-in qualifications as well as custom ones.
     */
    List<Qualification> getClickWorkerQualifications();

    List<Qualification> getLicenseAgreements();

    List<Qualification> getSystem();

    List<QualificationWorkforceDTO> getSummary(Long qualificationId);

    List<CustomQualification> findAll(boolean internal);
}
