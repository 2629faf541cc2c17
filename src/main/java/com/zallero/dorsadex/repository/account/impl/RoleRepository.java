/*
 * Counts how many users hold a role by joining users to their roles.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.Role;
import com.zallero.dorsadex.repository.account.IRoleRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class RoleRepository extends GenericRepository<Role, Long> implements IRoleRepository {

    @Override
    public long getUsersCountByRole(Role role) {
        // count(distinct u.id) counts a user only once even when the join yields several rows for
        // that user. The count is 0, never null, when nobody holds the role.
        return getSession().createQuery("select count(distinct u.id) from User u join u.roles r where r.id = :roleId", Long.class)
                .setParameter("roleId", role.getId()).uniqueResult();
    }
}
