package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.Role;
import com.zallero.repository.IGenericRepository;

/**
 * Roles, with a count of the distinct users holding each role.
 */
public interface IRoleRepository extends IGenericRepository<Role, Long> {

    /**
     * The number of users holding the role.
     */
    long getUsersCountByRole(Role role);
}
