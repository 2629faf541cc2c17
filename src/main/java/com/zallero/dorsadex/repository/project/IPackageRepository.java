/*
 * Repository contract for project Package entities, keyed by Long, with no extra queries.
 */
package com.zallero.dorsadex.repository.project;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.project.Package;

public interface IPackageRepository extends IGenericRepository<Package, Long> {
}
