/*
 * Spring repository bean for project Package entities that inherits all its persistence operations
 * from the generic repository base.
 */
package com.zallero.dorsadex.repository.project.impl;

import com.zallero.dorsadex.repository.project.IPackageRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.project.Package;
import org.springframework.stereotype.Repository;

@Repository
public class PackageRepository extends GenericRepository<Package, Long> implements IPackageRepository {
}
