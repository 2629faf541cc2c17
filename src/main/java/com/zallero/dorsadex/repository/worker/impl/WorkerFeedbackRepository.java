/*
 * Records which users have read worker feedback and counts feedback per run, either all of it or
 * only the part a given user has not read. The shared UNREAD fragment is appended to queries over
 * the alias f; whenever it is used, the caller must also bind userId. The two task-listing methods
 * share one grouped query and differ only in whether that fragment and parameter are added.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.account.model.User;
import com.zallero.dorsadex.repository.worker.IWorkerFeedbackRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.worker.model.WorkerFeedback;
import com.zallero.worker.model.WorkerFeedbackHasReadBy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerFeedbackRepository extends GenericRepository<WorkerFeedback, Long> implements IWorkerFeedbackRepository {

    /**
     * This can only follow a where clause whose feedback alias is f. It excludes each feedback row
     * that has a read mark for the bound userId.
     */
    private static final String UNREAD = " and not exists (select r.id from WorkerFeedbackHasReadBy r"
            + " where r.workerFeedback.id = f.id and r.user.id = :userId)";

    @Override
    public void hasReadBy(Long userId, Long feedbackId) {
        WorkerFeedback feedback = getById(feedbackId);
        User user = getSession().get(User.class, userId);
        // When either the feedback or the user cannot be found, nothing is saved and no error is
        // raised.
        if (feedback != null && user != null) {
            getSession().save(new WorkerFeedbackHasReadBy(feedback, user));
        }
    }

    @Override
    public Map<String, Integer> countUnreadFeedbackForRuns(Long userId, String... runUUIDs) {
        Map<String, Integer> result = new HashMap<>();
        // Returning early for null or no run ids also avoids binding an empty list to the in
        // clause.
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select f.runUUID, count(f.id) from WorkerFeedback f"
                + " where f.runUUID in (:uuids)" + UNREAD + " group by f.runUUID", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .setParameter("userId", userId)
                .list();
        // A run whose feedback the user has all read is absent from the map rather than mapped to
        // 0. For example, runs A and B with only A unread yield {A=2}.
        for (Object[] row : rows) {
            result.put((String) row[0], ((Number) row[1]).intValue());
        }
        return result;
    }

    @Override
    public List<WorkerFeedbackDTO> getTasksWithFeedBackMessages(SimpleCriteriaBuilder criteria) {
        return tasks(criteria, null);
    }

    @Override
    public List<WorkerFeedbackDTO> getTasksWithUnreadFeedBackMessages(SimpleCriteriaBuilder criteria, Long userId) {
        return tasks(criteria, userId);
    }

    /**
     * Runs with feedback matching the criteria (on the feedback, alias "f"), with their feedback
     * count; only the feedback the user has not read when a user is given.
     */
    private List<WorkerFeedbackDTO> tasks(SimpleCriteriaBuilder criteria, Long userId) {
        // The criteria are built against the feedback alias f. The and() fragment is spliced into
        // the where clause, and bind then applies its parameters to the created query.
        HqlCriteria where = HqlCriteria.forAlias("f").with(criteria);
        // Grouping makes one row per run. Runs are ordered by their highest feedback id,
        // descending, so offset and limit page over runs, not over single feedback rows.
        Query<Object[]> query = where.bind(getSession().createQuery("select f.runUUID, count(f.id) from WorkerFeedback f"
                + " where f.runUUID is not null" + where.and() + (userId == null ? "" : UNREAD)
                + " group by f.runUUID order by max(f.id) desc", Object[].class));
        // The userId parameter exists only when UNREAD was appended, so it is bound only in that
        // case.
        if (userId != null) {
            query.setParameter("userId", userId);
        }
        if (criteria != null && criteria.getFirstResult() != null) {
            query.setFirstResult(criteria.getFirstResult());
        }
        if (criteria != null && criteria.getLimit() != null) {
            query.setMaxResults(criteria.getLimit());
        }
        List<WorkerFeedbackDTO> result = new ArrayList<>();
        for (Object[] row : query.list()) {
            result.add(new WorkerFeedbackDTO((String) row[0], ((Number) row[1]).longValue()));
        }
        return result;
    }
}
