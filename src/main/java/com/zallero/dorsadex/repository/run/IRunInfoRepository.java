/*
 * Repository contract for RunInfo entities with Long ids, adding no methods.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunInfo;

public interface IRunInfoRepository extends IGenericRepository<RunInfo, Long> {
}
