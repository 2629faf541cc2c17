/*
 * Spring repository bean for licenses that has no queries of its own, so all its data access comes
 * from the generic repository it extends.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.License;
import com.zallero.dorsadex.repository.account.ILicenseRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class LicenseRepository extends GenericRepository<License, Long> implements ILicenseRepository {
}
