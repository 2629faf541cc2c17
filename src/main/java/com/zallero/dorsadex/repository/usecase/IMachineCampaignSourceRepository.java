/*
 * Repository contract for machine campaign sources, with lookups from a run id to its source and
 * from a source id to run ids.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.MachineCampaignSource;
import java.util.List;

public interface IMachineCampaignSourceRepository extends IGenericRepository<MachineCampaignSource, Long> {

    MachineCampaignSource getByRunId(Long runId);

    List<Long> getRunIdsBySourceId(Long sourceId);
}
