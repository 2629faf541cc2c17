/*
 * Permission entity service that adds a lookup by PermissionName and a method returning
 * permissions as a Set.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.Permission;
import com.zallero.account.model.enums.PermissionName;
import com.zallero.requester.service.IBaseService;

import java.util.Set;

public interface IPermissionService extends IBaseService<Permission, Long>{

    Permission getByName(PermissionName name);

    Set<Permission> getPermissions();

}
