/*
 * Looks up one permission by its enum name through the generic single-property lookup.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.Permission;
import com.zallero.account.model.enums.PermissionName;
import com.zallero.dorsadex.repository.account.IPermissionRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class PermissionRepository extends GenericRepository<Permission, Long> implements IPermissionRepository {

    @Override
    public Permission getByName(PermissionName name) {
        // Matches the entity's name property against the enum value; what the third argument does
        // is decided by the generic repository.
        return getByProperty("name", name, true);
    }
}
