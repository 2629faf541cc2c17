/*
 * Repository contract for RunTag entities, adding a string lookup by a content fragment with a
 * record limit.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunTag;
import java.util.List;

public interface IRunTagRepository extends IGenericRepository<RunTag, Long> {

    List<String> findByContentPart(String part, int maxRecords);
}
