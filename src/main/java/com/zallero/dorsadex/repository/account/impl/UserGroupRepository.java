/*
 * Spring repository bean for user groups with no queries beyond those of the generic repository it
 * extends.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.UserGroup;
import com.zallero.dorsadex.repository.account.IUserGroupRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class UserGroupRepository extends GenericRepository<UserGroup, Long> implements IUserGroupRepository {
}
