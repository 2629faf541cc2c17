/*
 * Declares the CampaignConfigurationParameter service on top of IBaseService. It covers lookup and
 * sync by campaign id, creating and extending ExternalDataStore records from lists of CSV field
 * names under a DataStoreAuditContext, and operations on a global data store.
 */
package com.zallero.requester.service.campaign;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.audit.DataStoreAuditContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ICampaignConfigurationParameterService extends IBaseService<CampaignConfigurationParameter, Long> {

    List<CampaignConfigurationParameter> findByCampaign(Long campaignId);

    Collection<CampaignConfigurationParameter> syncConfigurationParameters(Long campaignId);

    /**
     * Identifies the campaign by a UUID string, while the other campaign-scoped methods here take
     * a Long id.
     */
    ExternalDataStore createConfigurationDataStore(String campaignUuid, List<String> csvFields, DataStoreAuditContext auditContext);

    void addParametersToConfigurationDataStore(String externalDataStoreUuid, List<String> csvFields, DataStoreAuditContext auditContext);

    Set<String> createCampaignVariablesInGlobalDataStore(Long campaignId, String dataSourceUuid);

    /**
     * Takes both data stores as entities rather than as UUIDs.
     */
    void switchGlobalVariablesDataStore(ExternalDataStore globalDataStore, ExternalDataStore currentDataStore);
}
