package com.zallero.dorsadex.repository.schedule.impl;

import com.zallero.dorsadex.repository.schedule.IScheduleRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Schedule;
import org.springframework.stereotype.Repository;

@Repository
public class ScheduleRepository extends GenericRepository<Schedule, Long> implements IScheduleRepository {

    /**
     * A schedule has no deleted state of its own: it is detached from the task notifications that
     * use it and then removed.
     */
    @Override
    public void deleteSoftly(Schedule schedule) {
        // A null or unsaved schedule has nothing to remove.
        if (schedule == null || schedule.getId() == null) {
            return;
        }
        // Notifications are unlinked before the delete so none is left pointing at a removed
        // schedule.
        getSession().createQuery("update TaskNotification n set n.schedule = null where n.schedule.id = :id")
                .setParameter("id", schedule.getId())
                .executeUpdate();
        delete(schedule.getId());
    }
}
