/*
 * Moves campaign configurations from one external data store to another in a single pass.
 * Parameters whose value holder is the old store get the new store. Configurations that list the
 * old store among their data stores have it replaced by the new one. Both sets are looked up by
 * the old store's id and changed as loaded entities, then written together by one flush at the
 * end.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.dorsadex.repository.campaign.ICampaignConfigurationParameterRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CampaignConfigurationParameterRepository extends GenericRepository<CampaignConfigurationParameter, Long>
        implements ICampaignConfigurationParameterRepository {

    @Override
    public void switchGlobalVariablesDataStore(ExternalDataStore oldDataStore, ExternalDataStore newDataStore) {
        // Parameters are matched by the old store's id, not by the passed instance, so every
        // parameter pointing at that row is moved.
        List<CampaignConfigurationParameter> parameters = getSession().createQuery("from CampaignConfigurationParameter p"
                + " where p.valueHolder.id = :oldId", CampaignConfigurationParameter.class)
                .setParameter("oldId", oldDataStore.getId())
                .list();
        for (CampaignConfigurationParameter parameter : parameters) {
            parameter.setValueHolder(newDataStore);
        }
        // distinct collapses the rows that the collection join yields into one result per
        // configuration.
        List<CampaignConfiguration> configurations = getSession().createQuery("select distinct c from CampaignConfiguration c"
                + " join c.dataStores d where d.id = :oldId", CampaignConfiguration.class)
                .setParameter("oldId", oldDataStore.getId())
                .list();
        for (CampaignConfiguration configuration : configurations) {
            // Removal compares ids, not instances, so a different copy of the old store is removed
            // too. Removing before adding matters: if both stores had the same id, the reverse
            // order would remove the store just added.
            configuration.getDataStores().removeIf(dataStore -> oldDataStore.getId().equals(dataStore.getId()));
            configuration.addDataStore(newDataStore);
        }
        // The flush sends the changes to the database before the method returns, not at commit.
        flush();
    }
}
