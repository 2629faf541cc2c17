/*
 * UserGroup entity service: lookup by name and active groups matched by external group names.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.UserGroup;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Set;

public interface IUserGroupService extends IBaseService<UserGroup, Long> {

    UserGroup getByName(String name);

    /**
     * Matches the given external names against groups and returns only active ones.
     */
    List<UserGroup> findActiveByExternalGroupNames(Set<String> externalGroupNames);

}
