/*
 * A repository for AwsHitProcessingEvent rows grouped by run UUID. One method merges a run's
 * events into a single surviving row that carries the highest processing count. Another lists the
 * runs that still have an event below a processing-count limit, which can feed that merge.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ITaskProcessingEventRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitProcessingEvent;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class TaskProcessingEventRepository extends GenericRepository<AwsHitProcessingEvent, Long> implements ITaskProcessingEventRepository {

    /**
     * Folds all stream events of the run into the oldest one, which keeps the highest processing
     * count; the others are deleted. Null when the run has no event.
     */
    @Override
    public AwsHitProcessingEvent aggregateRunEvents(String runUuid) {
        // Ordering by id puts the oldest event first, and that event is the one kept.
        List<AwsHitProcessingEvent> events = getSession().createQuery("from AwsHitProcessingEvent e"
                + " where e.runUUID = :runUuid order by e.id", AwsHitProcessingEvent.class)
                .setParameter("runUuid", runUuid)
                .list();
        if (events.isEmpty()) {
            return null;
        }
        AwsHitProcessingEvent kept = events.get(0);
        // A null count on the kept event is treated as 0. For example, counts null, 3 and 2 end as
        // 3.
        int count = kept.getProcessingCount() == null ? 0 : kept.getProcessingCount();
        for (AwsHitProcessingEvent event : events.subList(1, events.size())) {
            if (event.getProcessingCount() != null) {
                count = Math.max(count, event.getProcessingCount());
            }
            // Each extra event is deleted through the session. The kept event is a managed entity,
            // so its new count is written when the session flushes, not by a query here.
            getSession().delete(event);
        }
        kept.setProcessingCount(count);
        return kept;
    }

    @Override
    public List<String> getStreamableRunUuids(int maxProcessingCount) {
        // coalesce treats an event with no count as 0, so events never processed are included.
        // Events with a null run UUID are skipped, and distinct lists each run once.
        return getSession().createQuery("select distinct e.runUUID from AwsHitProcessingEvent e"
                + " where coalesce(e.processingCount, 0) < :max and e.runUUID is not null", String.class)
                .setParameter("max", maxProcessingCount)
                .list();
    }
}
