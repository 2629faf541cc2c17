/*
 * Finds the default display priority, reports whether a priority is still referenced by runs or
 * run descriptions, and lists every priority in a caller-chosen order.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.ITaskDisplayPriorityRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.TaskDisplayPriority;
import java.util.List;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

@Repository
public class TaskDisplayPriorityRepository extends GenericRepository<TaskDisplayPriority, Long> implements ITaskDisplayPriorityRepository {

    /**
     * Lowercase because the query compares it against lower(t.name), so "Normal" and "NORMAL" both
     * match.
     */
    private static final String NORMAL = "normal";

    /**
     * The priority named "Normal"; without one, the middle one by value.
     */
    @Override
    public TaskDisplayPriority getNormal() {
        // If several names match, ordering by id picks the earliest one.
        List<TaskDisplayPriority> named = getSession().createQuery("from TaskDisplayPriority t"
                + " where lower(t.name) = :name order by t.id", TaskDisplayPriority.class)
                .setParameter("name", NORMAL)
                .setMaxResults(1)
                .list();
        if (!named.isEmpty()) {
            return named.get(0);
        }
        List<TaskDisplayPriority> all = findAll(Order.asc("value"));
        // Picks the middle by integer division: with four priorities sorted by value, 4 / 2 = 2
        // selects the third. An empty table gives null.
        return all.isEmpty() ? null : all.get(all.size() / 2);
    }

    @Override
    public boolean isUsed(Long id) {
        // Each query fetches at most one id. Because of the short-circuit ||, the RunDescription
        // query runs only when no Run uses the priority.
        return !getSession().createQuery("select r.id from Run r where r.taskDisplayPriority.id = :id", Long.class)
                .setParameter("id", id).setMaxResults(1).list().isEmpty()
                || !getSession().createQuery("select d.id from RunDescription d where d.taskDisplayPriority.id = :id",
                        Long.class)
                .setParameter("id", id).setMaxResults(1).list().isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TaskDisplayPriority> findAll(Order order) {
        // Adds no restrictions, so every priority is returned in the given order.
        return createCriteria().addOrder(order).list();
    }
}
