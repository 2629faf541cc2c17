/*
 * Schedule repository contract: the generic operations plus a soft delete.
 */
package com.zallero.dorsadex.repository.schedule;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Schedule;

public interface IScheduleRepository extends IGenericRepository<Schedule, Long> {

    void deleteSoftly(Schedule schedule);
}
