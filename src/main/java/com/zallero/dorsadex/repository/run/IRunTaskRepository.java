/*
 * Repository contract for RunAwsHit entities with Long ids, adding no methods.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunAwsHit;

public interface IRunTaskRepository extends IGenericRepository<RunAwsHit, Long> {
}
