/*
 * Reads machine configuration content and checks whether a configuration is still referenced. A
 * reference can come from runs (directly or through their campaign), from undeleted campaign maps,
 * or from undeleted configurations that include it. All three checks share one helper that fetches
 * at most a single id.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.MachineConfig;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class MachineConfigRepository extends GenericRepository<MachineConfig, Long> implements IMachineConfigRepository {

    /**
     * Content of the latest version of the configuration that other configurations include by the code.
     */
    @Override
    public String getConfigContentByInclusionCode(String code) {
        // Among undeleted configurations with this code, the highest id wins. The result is null
        // when none match.
        List<String> content = getSession().createQuery("select mc.content from MachineConfig mc"
                + " where mc.inclusionCode = :code and mc.deleted = false order by mc.id desc", String.class)
                .setParameter("code", code)
                .setMaxResults(1)
                .list();
        return content.isEmpty() ? null : content.get(0);
    }

    @Override
    public boolean hasRun(Long id) {
        // The direct run link is checked first; through short-circuit evaluation, the campaign
        // query runs only when that finds nothing.
        return exists("select r.id from Run r where r.machineConfig.id = :id", id)
                || exists("select r.id from Run r join r.campaign c where c.machineConfig.id = :id", id);
    }

    @Override
    public boolean isBusinessProcessStep(Long id) {
        // Only undeleted maps count, and they are reached through a campaign whose configuration
        // is this id.
        return exists("select m.id from CampaignMap m join m.campaign c where c.machineConfig.id = :id"
                + " and m.deleted = false", id);
    }

    @Override
    public boolean isIncluded(Long id) {
        return exists("select mc.id from MachineConfig mc join mc.includedConfigs included where included.id = :id"
                + " and mc.deleted = false", id);
    }

    /**
     * Each query passed in must select a Long and bind a parameter named id. One returned row
     * proves existence.
     */
    private boolean exists(String hql, Long id) {
        return !getSession().createQuery(hql, Long.class).setParameter("id", id).setMaxResults(1).list().isEmpty();
    }
}
