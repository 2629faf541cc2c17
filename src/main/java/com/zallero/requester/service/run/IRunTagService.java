/*
 * Persistence contract for RunTag entities keyed by Long, plus a search of tag values by text
 * fragment capped by limit, and a per-run tag update.
 */
package com.zallero.requester.service.run;

import com.zallero.requester.model.RunTag;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IRunTagService extends IBaseService<RunTag, Long> {

	List<String> findValuesByContentPart(String value, int limit);

	List<RunTag> updateRunTags(Long runId, String level);

}
