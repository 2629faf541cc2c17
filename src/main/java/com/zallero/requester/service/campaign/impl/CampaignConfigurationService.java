/*
 * Loads and updates a campaign's configuration: the data stores linked to it and its per-step
 * parameters with their value-holder stores. saveCampaignConfiguration runs the combined flow. It
 * syncs parameters against the machine steps, adds the variables to the global store, and replaces
 * the linked stores when the id set changed. It then reads the parameters back and sets each one's
 * value holder from a step-by-name table of store ids. getByCampaignId forces loading of the
 * nested associations a caller reads. linkToGlobalVariablesDataStoreIfRequired uses it to attach
 * the global variables store to a configuration that has none.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.configuration.CampaignConfigurationMeta;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.campaign.ICampaignConfigurationService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.zallero.utils.HibernateUtils;
import com.zallero.dorsadex.repository.campaign.ICampaignConfigurationRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CampaignConfigurationService extends BaseService<CampaignConfiguration, Long> implements
        ICampaignConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(CampaignConfigurationService.class);
    private final ICampaignConfigurationRepository repository;
    private final ICampaignRepository campaignRepository;
    private final IExternalDataStoreService dataStoreService;
    private final ISystemExternalDataStoreService systemExternalDataStoreService;
    private final ICampaignConfigurationParameterService parameterService;

    @Autowired
    public CampaignConfigurationService(ICampaignConfigurationRepository repository,
            ICampaignRepository campaignRepository, IExternalDataStoreService dataStoreService,
            ISystemExternalDataStoreService systemExternalDataStoreService,
            ICampaignConfigurationParameterService parameterService) {
        super();
        this.repository = repository;
        this.campaignRepository = campaignRepository;
        this.dataStoreService = dataStoreService;
        this.systemExternalDataStoreService = systemExternalDataStoreService;
        this.parameterService = parameterService;
    }

    @Override
    protected IGenericRepository<CampaignConfiguration, Long> getRepository() {
        return (IGenericRepository<CampaignConfiguration, Long>) this.repository;
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignConfiguration getByCampaignId(Long campaignId) {
        String campaignIdProperty = CampaignConfigurationMeta.campaign().id();
        String[] eagerAttributes = { "dataStores", "parameters" };
        // dataStores and parameters are fetched with the query. The initialize calls below also
        // load each store's columns, each parameter's step, that step's campaign and the value
        // holder's columns, plus the campaign structure. This lets the returned object be
        // navigated after the read-only transaction ends.
        CampaignConfiguration config = repository.getEager(campaignIdProperty, campaignId, eagerAttributes);
        Hibernate.initialize(config.getParameters());
        for (ExternalDataStore dataStore : config.getDataStores()) {
            Hibernate.initialize(dataStore.getColumns());
        }
        for (CampaignConfigurationParameter param : config.getParameters()) {
            if (param.getUsingStep() != null) {
                Hibernate.initialize(param.getUsingStep());
                Hibernate.initialize(param.getUsingStep().getCampaign());
            }
            ExternalDataStore valueHolder = param.getValueHolder();
            if (valueHolder != null) {
                Hibernate.initialize(valueHolder.getColumns());
            }
        }
        Hibernate.initialize(config.getCampaign().getCampaignStructure());
        return config;
    }

    @Override
    public void syncDataStores(Long campaignId, Set<Long> linkedDataStoreIds) {
        // load the campaign together with its configuration
        Campaign campaign = campaignRepository.fetchEagerlyById(campaignId, Lists.newArrayList("campaignConfiguration"));
        CampaignConfiguration config = campaign.getCampaignConfiguration();
        // The requested ids count as unchanged only when the sizes are equal and every current
        // store id is among them. For example, current {1,2} with requested {2,3} has equal sizes
        // but 1 is absent, so the links are replaced. Requested {1,2} leaves them untouched.
        boolean same = linkedDataStoreIds.size() == config.getDataStores().size();
        for (ExternalDataStore dataStore : config.getDataStores()) {
            Long id = dataStore.getId();
            same &= linkedDataStoreIds.contains(id);
        }
        if (!same) {
            // The links are replaced as a whole, in the order of the requested set, and an empty
            // set removes every link.
            config.getDataStores().clear();
            for (Long dataStoreId : linkedDataStoreIds) {
                ExternalDataStore dataStore = dataStoreService.getById(dataStoreId);
                config.addDataStore(dataStore);
            }
            HibernateUtils.rebuildSetIfRequired(config.getDataStores());
        }
    }

    @Override
    public void saveCampaignConfiguration(Long campaignId, Set<Long> linkedDataStoreIds,
            final Table<String, String, Long> stepParameterValueHolders, String userName) {
        // Order matters here. Parameters are synced first so that the findByCampaign below sees
        // newly added parameters and no longer sees removed ones. The global store step reads
        // those same synced parameters.
        parameterService.syncConfigurationParameters(campaignId);
        parameterService.createCampaignVariablesInGlobalDataStore(campaignId, userName);
        this.syncDataStores(campaignId, linkedDataStoreIds);
        List<CampaignConfigurationParameter> parameters = parameterService.findByCampaign(campaignId);
        for (CampaignConfigurationParameter parameter : parameters) {
            String stepUuid = parameter.getStepUuid();
            String name = parameter.getName();
            // The table is keyed by step uuid and then parameter name. A missing pair gives null,
            // which clears that parameter's value holder. For example, with ("s1","a")→7 only,
            // parameter a on s1 gets store 7 and parameter b gets none.
            Long dataStoreId = stepParameterValueHolders.get(stepUuid, name);
            ExternalDataStore dataStore = null;
            if (dataStoreId != null) {
                dataStore = dataStoreService.getById(dataStoreId);
            }
            parameter.setValueHolder(dataStore);
            // Each parameter is saved separately through the parameter service.
            parameterService.save(parameter);
        }
    }

    @Override
    public boolean linkToGlobalVariablesDataStoreIfRequired(Long campaignId) {
        // A campaign without an id has no configuration to link, so false is returned with a
        // warning.
        if (campaignId == null) {
            logger.warn("Link of not persisted campaign is not allowed");
            return false;
        }
        CampaignConfiguration configuration = getByCampaignId(campaignId);
        boolean res = false;
        // Linking happens only when no store is linked at all. The result is true when a store was
        // already linked or the global store was just added. It is false only when the global
        // store is not found.
        if (configuration.getDataStores().isEmpty()) {
            ExternalDataStore globalVariablesStore = dataStoreService.getByName(systemExternalDataStoreService
                    .getGlobalVariablesDataStoreName());
            if (globalVariablesStore != null) {
                configuration.addDataStore(globalVariablesStore);
                save(configuration);
                logger.debug("Linked campaign {} without variables store to global one", campaignId);
                res = true;
            }
        } else {
            res = true;
        }
        return res;
    }
}
