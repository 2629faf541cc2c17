/*
 * Repository contract for user groups that adds nothing to the generic repository.
 */
package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.UserGroup;
import com.zallero.repository.IGenericRepository;

public interface IUserGroupRepository extends IGenericRepository<UserGroup, Long> {
}
