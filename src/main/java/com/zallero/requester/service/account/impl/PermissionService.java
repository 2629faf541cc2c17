/*
 * Reads permissions by name or as a whole set. The repository is injected through the constructor
 * and also handed to BaseService for generic operations.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Permission;
import com.zallero.account.model.enums.PermissionName;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IPermissionService;
import com.zallero.dorsadex.repository.account.IPermissionRepository;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PermissionService extends BaseService<Permission, Long> implements IPermissionService {

	/**
	 * Final, and assigned only in the constructor.
	 */
	private final IPermissionRepository repository;

	@Autowired
	public PermissionService(IPermissionRepository repository) {
		this.repository = repository;
	}

	@Override
	@Transactional(readOnly = true)
	public Permission getByName(PermissionName name) {
		return repository.getByName(name);
	}

	@Override
	@Transactional(readOnly = true)
	public Set<Permission> getPermissions() {
		// Copies the repository list into a HashSet, so entries that are equal by equals appear
		// once and their order is not kept.
		return new HashSet<>(repository.findAll());
	}

	@Override
	protected IGenericRepository<Permission, Long> getRepository() {
		return repository;
	}

}
