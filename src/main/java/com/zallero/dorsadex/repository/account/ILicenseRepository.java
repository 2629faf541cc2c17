/*
 * Repository for License entities with Long ids, adding nothing beyond the inherited generic
 * operations.
 */
package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;

public interface ILicenseRepository extends IGenericRepository<License, Long> {
}
