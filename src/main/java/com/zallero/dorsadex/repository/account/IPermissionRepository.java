/*
 * Repository for Permission entities with Long ids, adding one lookup of a permission by its
 * PermissionName.
 */
package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.Permission;
import com.zallero.account.model.enums.PermissionName;
import com.zallero.repository.IGenericRepository;

public interface IPermissionRepository extends IGenericRepository<Permission, Long> {

    Permission getByName(PermissionName name);
}
