/*
 * Spring repository bean for RunInfo entities with Long ids. It inherits its operations from
 * GenericRepository and adds no methods of its own.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunInfoRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RunInfo;
import org.springframework.stereotype.Repository;

@Repository
public class RunInfoRepository extends GenericRepository<RunInfo, Long> implements IRunInfoRepository {
}
