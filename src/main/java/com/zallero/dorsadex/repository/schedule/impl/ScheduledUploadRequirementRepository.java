/*
 * Hibernate-backed storage for scheduled upload requirements. It soft-deletes a requirement by
 * changing its status and lists distinct requirement ids that match optional criteria, using the
 * generic repository's merge and criteria building.
 */
package com.zallero.dorsadex.repository.schedule.impl;

import com.zallero.dorsadex.repository.schedule.IScheduledUploadRequirementRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.enums.ScheduledUploadRequirementStatusEnum;
import java.util.List;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.springframework.stereotype.Repository;

@Repository
public class ScheduledUploadRequirementRepository extends GenericRepository<ScheduledUploadRequirement, Long> implements IScheduledUploadRequirementRepository {

    @Override
    public void deleteSoftly(ScheduledUploadRequirement requirement) {
        // Soft delete: the row is kept and only its status turns to DELETED, and this must happen
        // before the merge call below so the new status is what gets written.
        requirement.setStatus(ScheduledUploadRequirementStatusEnum.DELETED);
        merge(requirement);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getIds(SimpleCriteriaBuilder criteria) {
        // Null criteria are replaced by a default builder instance, so callers may pass null
        // instead of building an empty filter.
        Criteria ids = buildCriteria(criteria == null ? SimpleCriteriaBuilder.getInstance() : criteria, true);
        // Projecting distinct ids makes list() return ids, not entities, with duplicates removed,
        // which is why the unchecked cast to List<Long> is suppressed.
        ids.setProjection(Projections.distinct(Projections.id()));
        return ids.list();
    }
}
