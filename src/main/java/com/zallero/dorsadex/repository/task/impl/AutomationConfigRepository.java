/*
 * HQL lookups of automation configurations on the generic repository's Hibernate session.
 * Single-result lookups sort by id descending and keep the first row, so the configuration with
 * the highest id wins and null comes back when nothing matches. List lookups sort by id ascending.
 * The multi-uuid lookup answers null or empty input with an empty list without querying.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IAutomationConfigRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.automation.AutomationConfig;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class AutomationConfigRepository extends GenericRepository<AutomationConfig, Long> implements IAutomationConfigRepository {

    @Override
    public AutomationConfig findByOriginalCampaignUuid(String originalCampaignUuid) {
        // Joining the original campaign lets the query filter on its uuid; when one campaign has
        // several configurations, for example ids 3 and 7, the descending order with one result
        // keeps 7.
        List<AutomationConfig> result = getSession().createQuery("select ac from AutomationConfig ac"
                + " join ac.originalCampaign c where c.uuid = :uuid order by ac.id desc", AutomationConfig.class)
                .setParameter("uuid", originalCampaignUuid)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public List<AutomationConfig> findByOriginalCampaignUuids(Collection<String> originalCampaignUuids) {
        // This short-circuit avoids binding an empty IN list, which many databases reject, and
        // returns a new mutable list instead.
        if (originalCampaignUuids == null || originalCampaignUuids.isEmpty()) {
            return new ArrayList<>();
        }
        // join fetch loads each configuration's campaign in the same select, so reading it later
        // needs no extra query.
        return getSession().createQuery("select ac from AutomationConfig ac join fetch ac.originalCampaign c"
                + " where c.uuid in (:uuids) order by ac.id", AutomationConfig.class)
                .setParameterList("uuids", originalCampaignUuids)
                .list();
    }

    @Override
    public List<AutomationConfig> findByUseCaseId(Long useCaseId) {
        // The use case is matched through the association path ac.useCase.id, which needs no
        // explicit join clause in HQL.
        return getSession().createQuery("from AutomationConfig ac where ac.useCase.id = :useCaseId order by ac.id",
                AutomationConfig.class)
                .setParameter("useCaseId", useCaseId)
                .list();
    }

    /**
     * The configuration whose original campaign is the campaign of the given training run.
     */
    @Override
    public AutomationConfig getAutomationConfigByTrainingProcess(String trainingRunUuid) {
        // Both entities are listed in the from clause and matched by comparing the configuration's
        // original campaign id with the run's campaign id; among several matches the highest
        // configuration id is returned, otherwise null.
        List<AutomationConfig> result = getSession().createQuery("select ac from AutomationConfig ac, Run r"
                + " where r.uuid = :runUuid and ac.originalCampaign.id = r.campaign.id order by ac.id desc",
                AutomationConfig.class)
                .setParameter("runUuid", trainingRunUuid)
                .setMaxResults(1)
                .list();
        return result.isEmpty() ? null : result.get(0);
    }
}
