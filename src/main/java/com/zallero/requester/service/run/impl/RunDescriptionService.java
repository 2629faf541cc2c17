/*
 * Transactional service for RunDescription entities backed by the run-description repository.
 * Beyond BaseService's generic behaviour, it can load a description with its lazy associations
 * already fetched.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.run.IRunDescriptionService;
import com.zallero.dorsadex.repository.run.IRunDescriptionRepository;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class RunDescriptionService extends BaseService<RunDescription, Long> implements IRunDescriptionService {

	@Autowired
	private IRunDescriptionRepository repository;

	@Override
	protected IGenericRepository<RunDescription, Long> getRepository() {
		return (IGenericRepository) repository;
	}

	@Override
	public RunDescription getByIdWithDependencies(Long id) {
		// Attributes, workspace preview scheme and workforce are initialized inside the
		// transaction so callers can read them after it ends; getById must find the entity.
		RunDescription rd = getById(id);
		Hibernate.initialize(rd.getAttributes());
		Hibernate.initialize(rd.getWorkSpacePreviewScheme());
		Hibernate.initialize(rd.getWorkforce());
		return rd;
	}
}
