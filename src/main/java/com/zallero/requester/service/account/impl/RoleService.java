/*
 * Looks up roles by name and counts the users of a role through the role repository, which it also
 * hands to BaseService for inherited generic operations. The class-wide transaction applies to
 * writes, while the two queries run read-only.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Role;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IRoleService;
import com.zallero.dorsadex.repository.account.IRoleRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RoleService
		extends BaseService<Role, Long>
		implements IRoleService
{

	/**
	 * Set once through the constructor and also returned by getRepository, so the queries here and
	 * the inherited operations share one repository.
	 */
	private final IRoleRepository repository;

	@Autowired
	public RoleService(
			IRoleRepository repository )
	{
		this.repository = repository;
	}

	@Override
	@Transactional( readOnly = true )
	public Role getByName( String name )
	{
		return repository.getByProperty( "name", name, true );
	}

	@Override
	@Transactional( readOnly = true )
	public long getUsersCountByRole( Role role )
	{
		return repository.getUsersCountByRole( role );
	}

	@Override
	protected IGenericRepository<Role, Long> getRepository()
	{
		return repository;
	}
}
