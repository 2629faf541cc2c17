/*
 * Repository contract for RunDescription entities with Long ids, adding nothing to
 * IGenericRepository.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunDescription;

public interface IRunDescriptionRepository extends IGenericRepository<RunDescription, Long> {
}
