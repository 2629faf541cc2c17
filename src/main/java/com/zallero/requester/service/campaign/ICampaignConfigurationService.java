/*
 * Declares the CampaignConfiguration service on top of IBaseService: lookup by campaign id,
 * syncing and saving against a set of data source ids, and a linking step that returns a boolean.
 */
package com.zallero.requester.service.campaign;

import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.service.IBaseService;
import com.google.common.collect.Table;

import java.util.Set;

public interface ICampaignConfigurationService extends IBaseService<CampaignConfiguration, Long> {

    CampaignConfiguration getByCampaignId(Long campaignId);

    void syncDataStores(Long campaignId, Set<Long> dataSourcesIds);

    /**
     * dataStoreFieldMaps is a Guava Table with two String keys and Long values.
     */
    void saveCampaignConfiguration(Long campaignId, Set<Long> dataSourcesIds, Table<String, String, Long> dataStoreFieldMaps, String applicationName);

    boolean linkToGlobalVariablesDataStoreIfRequired(Long campaignId);
}
