/*
 * Transactional service for RunActionEvent entities with Long ids, whose generic behaviour comes
 * from BaseService, which reaches storage through getRepository.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.event.RunActionEvent;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.run.IRunActionEventService;
import com.zallero.dorsadex.repository.run.IRunActionEventRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RunActionEventService extends BaseService<RunActionEvent, Long> implements IRunActionEventService {

	@Autowired
	private IRunActionEventRepository repository;

	@Override
	protected IGenericRepository<RunActionEvent, Long> getRepository() {
		// The raw cast adapts the injected run-action-event repository to the generic repository
		// type that BaseService expects.
		return (IGenericRepository) repository;
	}

}
