/*
 * Role entity service with lookup by name and a count of users holding a role.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.Role;
import com.zallero.requester.service.IBaseService;

public interface IRoleService extends IBaseService<Role, Long>{

    Role getByName(String name);

    long getUsersCountByRole(Role role);
}
