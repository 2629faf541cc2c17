/*
 * Reads TaskDisplayPriority records inside read-only transactions: lookups by name and by byte
 * value, the full list sorted by value, the normal entry and a check of whether an id is in use.
 * Writes come from BaseService, which reaches the same repository through getRepository, so every
 * path here ends at one repository field.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.run.ITaskDisplayPriorityService;
import com.zallero.dorsadex.repository.run.ITaskDisplayPriorityRepository;

import java.util.List;

import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TaskDisplayPriorityService extends BaseService<TaskDisplayPriority, Long> implements ITaskDisplayPriorityService {

	/**
	 * Injection is optional, so this field stays null when the context holds no matching
	 * repository bean; the base class receives the same reference through getRepository.
	 */
	@Autowired(required = false)
	private ITaskDisplayPriorityRepository repository;

	@Override
	@Transactional(readOnly = true)
	public boolean isUsed(Long id) {
		return repository.isUsed(id);
	}

	@Override
	@Transactional(readOnly = true)
	public TaskDisplayPriority getByName(String name) {
		return repository.getByProperty("name", name);
	}

	@Override
	@Transactional(readOnly = true)
	public TaskDisplayPriority getByValue(Byte value) {
		return repository.getByProperty("value", value);
	}

	@Override
	@Transactional(readOnly = true)
	public List<TaskDisplayPriority> findAll() {
		// Sorts ascending on the value column, so a priority with value 1 is listed before one
		// with value 5.
		return repository.findAll(Order.asc("value"));
	}

	@Override
	@Transactional(readOnly = true)
	public TaskDisplayPriority getNormal() {
		return repository.getNormal();
	}

	@Override
	protected IGenericRepository<TaskDisplayPriority, Long> getRepository() {
		return repository;
	}
}
