/*
 * Transactional service for RunAssignment entities with Long ids, whose generic data behaviour
 * comes from DataService, which reaches storage through getRepository.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunAssignment;
import com.zallero.requester.service.DataService;
import com.zallero.requester.service.run.IRunAssignmentService;
import com.zallero.dorsadex.repository.run.IRunAssignmentRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class RunAssignmentService extends DataService<RunAssignment, Long> implements IRunAssignmentService {

	@Autowired
	private IRunAssignmentRepository repository;

	@Override
	protected IGenericRepository<RunAssignment, Long> getRepository() {
		// The raw cast adapts the injected run-assignment repository to the generic repository
		// type that DataService expects.
		return (IGenericRepository) repository;
	}

}
