/*
 * Exposes the generic repository operations for RunAwsHit entities under the run-task repository
 * interface, with no queries of its own.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IRunTaskRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RunAwsHit;
import org.springframework.stereotype.Repository;

@Repository
public class RunTaskRepository extends GenericRepository<RunAwsHit, Long> implements IRunTaskRepository {
}
