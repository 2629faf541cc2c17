/*
 * Manages user groups through the user group repository, which it also gives BaseService for
 * inherited operations. The first save stamps a creation date, and the lookups find groups by name
 * or find active groups matching a set of external group names.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.UserGroup;
import com.zallero.account.model.enums.UserGroupStatus;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IUserGroupService;
import com.zallero.dorsadex.repository.account.IUserGroupRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserGroupService
		extends BaseService<UserGroup, Long>
		implements IUserGroupService
{

	@Autowired
	private IUserGroupRepository repository;

	@Override
	public UserGroup save(
			UserGroup object )
	{
		// A null id marks a group that has not been saved yet, so the creation date is set only on
		// the first save and kept on later ones.
		if ( object.getId() == null ) {
			object.setCreationDate( new Date() );
		}
		return super.save( object );
	}

	@Override
	public UserGroup getByName(
			String name )
	{
		return repository.getByProperty( "name", name, true );
	}

	@Override
	public List<UserGroup> findActiveByExternalGroupNames(
			Set<String> externalGroupNames )
	{
		// An empty set returns an empty list without querying the repository.
		if ( externalGroupNames.isEmpty() ) {
			return new ArrayList<UserGroup>( 0 );
		}

		Map<String, Object> param = new HashMap<>();
		// The whole set is passed as the externalGroupName value, combined with the ACTIVE status,
		// so only active groups are returned.
		param.put( "externalGroupName", externalGroupNames );
		param.put( "status", UserGroupStatus.ACTIVE );
		return repository.findByProperties( param );
	}

	@Override
	protected IGenericRepository<UserGroup, Long> getRepository()
	{
		return repository;
	}

}
