package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;

/**
 * Campaign configuration parameters, which may be held in an external data store.
 */
public interface ICampaignConfigurationParameterRepository extends IGenericRepository<CampaignConfigurationParameter, Long> {

    /**
     * Makes the parameters held in the old data store be held in the new one.
     */
    void switchGlobalVariablesDataStore(ExternalDataStore oldDataStore, ExternalDataStore newDataStore);
}
