/*
 * Spring repository bean for RunDescription entities with Long ids. It inherits its operations
 * from GenericRepository and adds no methods of its own.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunDescriptionRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RunDescription;
import org.springframework.stereotype.Repository;

@Repository
public class RunDescriptionRepository extends GenericRepository<RunDescription, Long> implements IRunDescriptionRepository {
}
