/*
 * Resolves machine campaign sources from runs and runs from sources, using HQL on the inherited
 * session. A run reaches a source either through its own machine configuration or through its
 * campaign's configuration. In both directions the run's own configuration wins, and the reverse
 * lookup keeps only runs in active statuses.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IMachineCampaignSourceRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.enums.RunStatusEnum;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class MachineCampaignSourceRepository extends GenericRepository<MachineCampaignSource, Long> implements IMachineCampaignSourceRepository {

    /**
     * The source of the run's machine configuration, else of its campaign's.
     */
    @Override
    public MachineCampaignSource getByRunId(Long runId) {
        List<MachineCampaignSource> sources = getSession().createQuery("select s from Run r join r.machineConfig mc"
                + " join mc.source s where r.id = :runId", MachineCampaignSource.class)
                .setParameter("runId", runId)
                .list();
        // The campaign path is tried only when the run's own configuration gives no source. A run
        // without its own configuration, or an unknown run id, reaches it; the unknown id ends as
        // null.
        if (sources.isEmpty()) {
            sources = getSession().createQuery("select s from Run r join r.campaign c join c.machineConfig mc"
                    + " join mc.source s where r.id = :runId", MachineCampaignSource.class)
                    .setParameter("runId", runId)
                    .list();
        }
        return sources.isEmpty() ? null : sources.get(0);
    }

    @Override
    public List<Long> getRunIdsBySourceId(Long sourceId) {
        // A run matches through its own configuration, or through its campaign's configuration
        // only when it has none. Left joins keep runs that lack either link. Example: run 7 with
        // its own config on source 3 and a campaign config on source 4 is returned for source 3,
        // not for 4.
        return getSession().createQuery("select distinct r.id from Run r left join r.machineConfig rmc"
                + " left join r.campaign c left join c.machineConfig cmc"
                + " where (rmc.source.id = :sourceId or (rmc is null and cmc.source.id = :sourceId))"
                + " and r.status in (:active) order by r.id", Long.class)
                .setParameter("sourceId", sourceId)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }
}
