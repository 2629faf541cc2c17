/*
 * Keeps Schedule entities through BaseService but replaces each delete overload with a soft delete
 * through the schedule repository; the id and collection variants both funnel into
 * delete(Schedule).
 */
package com.zallero.requester.service.schedule.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Schedule;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.schedule.IScheduleService;
import com.zallero.dorsadex.repository.schedule.IScheduleRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ScheduleService extends BaseService<Schedule, Long> implements IScheduleService {

	@Autowired
	private IScheduleRepository scheduleRepository;
	
	@Override
	public boolean delete(Long id) {
		// Loads the entity first because the repository's soft delete takes an entity, not an id.
		Schedule schedule = getById(id);
		return delete(schedule);
	}

	@Override
	public boolean delete(Schedule schedule) {
		scheduleRepository.deleteSoftly(schedule);
		// Reports success unconditionally; a failure can only surface as an exception from
		// deleteSoftly.
		return true;
	}

	@Override
	public boolean delete(Collection<Schedule> objects) {
		for (Schedule schedule : objects) {
			delete(schedule);
		}
		return true;
	}

	@Override
	public IGenericRepository<Schedule, Long> getRepository() {
		return scheduleRepository;
	}

}
