/*
 * Upload requirement repository contract: the generic operations plus a soft delete and a lookup
 * that returns only the ids matching the given criteria.
 */
package com.zallero.dorsadex.repository.schedule;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ScheduledUploadRequirement;
import java.util.List;

public interface IScheduledUploadRequirementRepository extends IGenericRepository<ScheduledUploadRequirement, Long> {

    void deleteSoftly(ScheduledUploadRequirement requirement);

    List<Long> getIds(SimpleCriteriaBuilder criteria);
}
