/*
 * Spring repository bean for RunActionEvent entities with Long ids. It inherits its operations
 * from GenericRepository and adds no methods of its own.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunActionEventRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.event.RunActionEvent;
import org.springframework.stereotype.Repository;

@Repository
public class RunActionEventRepository extends GenericRepository<RunActionEvent, Long> implements IRunActionEventRepository {
}
