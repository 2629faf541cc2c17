/*
 * Keeps a campaign's configuration parameters matched to the global variables that its machine
 * steps actually use, and manages the data stores that hold their values.
 * syncConfigurationParameters builds two indexes from step uuid to variable name. The first holds
 * the 'var-global' tag usages found by findUsedGlobalVars, with each name corrected through
 * AnswerUtils.correctAnswerCode. The second holds the parameters already stored on the campaign
 * configuration. It then adds the names that are used but not stored, removes the names that are
 * stored but no longer used, and merges the configuration.
 * createCampaignVariablesInGlobalDataStore reads the parameters back by campaign and adds any
 * names still missing as columns of the global variables data store.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;
import com.zallero.requester.model.configuration.CampaignConfigurationParameterMeta;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.answer.IAnswerService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.utils.HibernateUtils;
import com.zallero.dorsadex.repository.campaign.ICampaignConfigurationParameterRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignConfigurationRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignMapRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.utils.CampaignStructureUtils;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.mxgraph.model.mxGraphModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CampaignConfigurationParameterService extends BaseService<CampaignConfigurationParameter, Long> implements
        ICampaignConfigurationParameterService {

    private static final Logger logger = LoggerFactory.getLogger(CampaignConfigurationParameterService.class);

    @Autowired
    private ICampaignConfigurationParameterRepository repository;

    @Autowired
    private IMachineConfigService machineConfigService;

    @Autowired
    private ICampaignRepository campaignRepository;

    @Autowired
    private ICampaignConfigurationRepository configurationRepository;

    @Autowired
    private ICampaignMapRepository campaignMapRepository;

    @Autowired
    private ICreateDataStoreService dataStoreCreationService;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private ISystemExternalDataStoreService systemExternalDataStoreService;

    @Autowired
    private IAnswerService answerService;

    @Override
    protected IGenericRepository<CampaignConfigurationParameter, Long> getRepository() {
        return (IGenericRepository<CampaignConfigurationParameter, Long>) this.repository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<CampaignConfigurationParameter> findByCampaign(Long campaignId) {
        // A null campaignId fails at once with a NullPointerException carrying this message. The
        // parameters are matched on the campaign id reached through their configuration.
        // usingStep, the step's campaign and valueHolder are fetched together with them.
        Preconditions.checkNotNull(campaignId, "Cannot find parameters for campaignId=null");
        String[] eagerAttrs = { "usingStep", CampaignConfigurationParameterMeta.usingStep().campaign().toString(),
                "valueHolder" };
        String campaignProperty = CampaignConfigurationParameterMeta.campaignConfiguration().campaign().id();
        return repository.findEager(campaignProperty, campaignId, eagerAttrs);
    }

    @Override
    public Collection<CampaignConfigurationParameter> syncConfigurationParameters(Long campaignId) {
        // Keys are step uuids, and a single machine campaign uses the null key. The index is built
        // before the campaign is loaded below.
        SetMultimap<String, String> adjustedGlobalVarNamesIndex = this.getAdjustedGlobalVarNamesByStepUuidIndex(campaignId);

        Campaign campaign = campaignRepository.fetchEagerlyById(campaignId, Lists.newArrayList("campaignConfiguration"));
        CampaignConfiguration config = campaign.getCampaignConfiguration();
        SetMultimap<String, String> existingGlobalVarIndex = indexConfigurationParameters(config);

        // Process step uuids present in either index
        Set<String> stepUuids = new HashSet<String>(existingGlobalVarIndex.keySet());
        stepUuids.addAll(adjustedGlobalVarNamesIndex.keySet());
        // The global store is looked up once by its system name and passed to the constructor of
        // every parameter created in the loop.
        ExternalDataStore globalVariablesDataStore = dataStoreService.getByName(systemExternalDataStoreService
                .getGlobalVariablesDataStoreName());
        for (String stepUuid : stepUuids) {
            CampaignMap step = null;
            // A null uuid is the single machine key, so no step is looked up and usingStep stays
            // unset on its new parameters.
            if (stepUuid != null) {
                step = campaignMapRepository.getByProperty("uuid", stepUuid);
            }
            // HashMultimap.get returns an empty set for a key it lacks, so both differences below
            // work when a step is present in only one index.
            Set<String> existingParamNames = existingGlobalVarIndex.get(stepUuid);
            Set<String> actualNames = adjustedGlobalVarNamesIndex.get(stepUuid);
            // create new parameters found in steps or campaign config
            Set<String> newParameters = Sets.difference(actualNames, existingParamNames);
            for (String name : newParameters) {
                CampaignConfigurationParameter param = new CampaignConfigurationParameter(name, stepUuid,
                        globalVariablesDataStore);
                if (step != null) {
                    param.setUsingStep(step);
                }
                config.addParameter(param);
                logger.debug("Added configuration parameter '{}' to campaign {}", name, campaign.getId());
            }
            // remove obsolete properties
            Set<String> obsoleteParameters = Sets.difference(existingParamNames, actualNames);
            if (!obsoleteParameters.isEmpty()) {
                config.removeParameters(stepUuid, obsoleteParameters);
                logger.debug("Removed from campaign {} configuration parameters {}", campaign.getId(),
                        obsoleteParameters);
            }
        }

        // Called once, after every add and remove on the parameter set has been applied.
        HibernateUtils.rebuildSetIfRequired(config.getParameters());

        // The parameters returned are taken from the merged instance, not from the config that was
        // edited above.
        CampaignConfiguration persistedConfig = configurationRepository.merge(config);
        Collection<CampaignConfigurationParameter> persistedParameters = persistedConfig.getParameters();
        return persistedParameters;
    }

    @Override
    public Set<String> createCampaignVariablesInGlobalDataStore(Long campaignId, String userName) {
        List<CampaignConfigurationParameter> variables = this.findByCampaign(campaignId);
        // Names are collected into a set, so a variable used on several steps counts once.
        Set<String> variableNames = new HashSet<String>();
        for (CampaignConfigurationParameter param : variables) {
            variableNames.add(param.getName());
        }
        // Returns only the names that were newly added as columns. It returns the empty set when
        // none were missing or when the global store is not found.
        return createVariableColumnsInGlobalStoreIfRequired(userName, variableNames);
    }

    @Override
    public ExternalDataStore createConfigurationDataStore(String dataStoreName, List<String> parameterNames,
            DataStoreAuditContext auditContext) {
        // The store is created or updated with one COMMON column per parameter name. It is then
        // seeded with a single row of nulls, but only when it has no rows, so repeated calls add
        // no further empty rows. For example, names [a,b] on a new store give columns a,b and one
        // row {null,null}.
        ExternalDataStore res = dataStoreCreationService.createOrUpdateDataStore(dataStoreName, parameterNames,
                ExternalDataStoreType.COMMON, auditContext);
        // Seed the store with a single empty row if it has no data yet
        Object[] nullValues = new Object[parameterNames.size()];
        // The single-element overload is chosen, so the list holds exactly one row, the whole
        // Object[].
        List<Object[]> values = ImmutableList.of(nullValues);
        String[] columns = new String[parameterNames.size()];
        parameterNames.toArray(columns);
        // The row count is read after the create or update, so a store that already held data
        // keeps it unchanged.
        int rows = dataStoreService.getRowCount(dataStoreName);
        if (rows == 0) {
            dataStoreService.appendData(res, columns, values, auditContext);
        }
        return res;
    }

    @Override
    public void addParametersToConfigurationDataStore(String dataStoreName, List<String> addedParameterNames,
            DataStoreAuditContext auditContext) {
        ExternalDataStore dataStore = dataStoreService.getByName(dataStoreName);
        List<String> columnNames = dataStore.getColumnNames();
        // The full column list passed on has the existing names first and the added names after
        // them.
        columnNames.addAll(addedParameterNames);
        dataStoreCreationService.createOrUpdateDataStore(dataStoreName, columnNames, ExternalDataStoreType.COMMON,
                auditContext);
    }

    @Override
    public void switchGlobalVariablesDataStore(ExternalDataStore oldDataStore, ExternalDataStore newDataStore) {
        repository.switchGlobalVariablesDataStore(oldDataStore, newDataStore);
    }

    private SetMultimap<String, String> getAdjustedGlobalVarNamesByStepUuidIndex(Long campaignId) {
        // Each raw name is replaced by its corrected answer code. Because the result is a set
        // multimap, two raw names on the same step that correct to the same code end up as one
        // entry.
        SetMultimap<String, String> usedGlobalVars = findUsedGlobalVars(campaignId);
        Multimap<String, String> multimap = HashMultimap.create();
        for (Entry<String, String> entry : usedGlobalVars.entries()) {
            String globalVarAsAnswerCode = AnswerUtils.correctAnswerCode(entry.getValue());
            multimap.put(entry.getKey(), globalVarAsAnswerCode);
        }
        // The cast holds because HashMultimap implements SetMultimap.
        return (SetMultimap<String, String>) multimap;
    }

    private SetMultimap<String, String> findUsedGlobalVars(Long campaignId) {
        StopWatch sw = new StopWatch();
        sw.start();
        Campaign campaign = campaignRepository.getById(campaignId);
        // stepUuid-globalVarName index
        Multimap<String, String> multimap = HashMultimap.create();

        Map<String, String> stepCampaignIndex;
        // A composite campaign's step-to-campaign map comes from its structure XML parsed as an
        // mxGraph model. A machine campaign maps the null key to its own uuid. Any other campaign
        // yields an empty index.
        if (campaign.isComposite()) {
            String structureXml = campaign.getCompositeStructureXml();
            mxGraphModel model = MxGraphUtil.xmlToGraphModel(structureXml);
            // stepUuid-stepCpnUuidProperty
            stepCampaignIndex = CampaignStructureUtils.getMachineTaskStepIndex(model);
        } else if (campaign.isMachine()) {
            // stepUuid is null for single machines
            stepCampaignIndex = Collections.singletonMap(null, campaign.getUuid());
        } else {
            return (SetMultimap<String, String>) multimap;
        }

        for (Entry<String, String> entry : stepCampaignIndex.entrySet()) {
            String stepCampaignUuid = entry.getValue();
            Campaign stepCampaign = campaignRepository.getByProperty("uuid", stepCampaignUuid);
            // Steps whose campaign is missing or is not a machine add nothing to the index.
            if (stepCampaign != null && stepCampaign.isMachine()) {
                MachineConfig config = stepCampaign.getMachineConfig();
                List<MachineConfigTagUsage> usedProperties = Collections.emptyList();
                try {
                    // A failure is logged and rethrown as IllegalStateException, which aborts the
                    // whole lookup and so any sync that called it.
                    usedProperties = machineConfigService.findTagUsages(config, "var-global");
                } catch (Exception e) {
                    Object[] logParams = { "var-global", config, e };
                    // SLF4J fills the two placeholders from the first two array elements and logs
                    // the trailing exception with its stack trace.
                    logger.error("Failed to find tag '{}' usages in config {}", logParams);
                    throw new IllegalStateException("Failed to find 'var-global' tag usages in config " + config, e);
                }
                for (MachineConfigTagUsage usage : usedProperties) {
                    // Each usage contributes its 'name' attribute under the step's key, so the
                    // same name used on two steps gives two entries.
                    String propertyName = usage.getAttributes().get("name");
                    multimap.put(entry.getKey(), propertyName);
                }
            }
        }
        // The watch is never stopped, so getTime reads the time elapsed so far. The debug line is
        // written only when the lookup took over 500 ms.
        if (sw.getTime() > 500L) {
            logger.debug("Looking for global var usages for campaign {} took {}", campaign.getTitle(), sw);
        }
        return (SetMultimap<String, String>) multimap;
    }

    private SetMultimap<String, String> indexConfigurationParameters(CampaignConfiguration config) {
        // Builds the same step uuid to name shape from the parameters already on the
        // configuration, so the two indexes can be compared key by key.
        Set<CampaignConfigurationParameter> persistedParameters = config.getParameters();
        Multimap<String, String> multimap = HashMultimap.create();
        for (CampaignConfigurationParameter parameter : persistedParameters) {
            multimap.put(parameter.getStepUuid(), parameter.getName());
        }
        return (SetMultimap<String, String>) multimap;
    }

    /**
     * Adds the given variables that are missing from the 'Global Variables' data store as new columns. If the
     * 'default_value' column was the only existing column, it is removed afterwards.
     * 
     * @param userName
     *            user recorded in the audit context
     * @param variableNames
     *            variable names that must exist in the global store
     * @return the variable names that were added as new columns
     */
    private Set<String> createVariableColumnsInGlobalStoreIfRequired(final String userName,
            final Set<String> variableNames) {
        // An empty input is returned as it is, before any store lookup.
        if (variableNames.isEmpty()) {
            logger.debug("No variables need to be added to global variables store");
            return variableNames;
        }
        ExternalDataStore globalVariablesDataStore = dataStoreService.getByName(systemExternalDataStoreService
                .getGlobalVariablesDataStoreName());
        if (globalVariablesDataStore == null) {
            return Collections.emptySet();
        }

        Set<String> newVariableNames = new HashSet<String>(variableNames);
        List<String> existingColumns = globalVariablesDataStore.getColumnNames();
        // Only names absent from the current columns remain. For example, variables {a,b,c} with
        // columns [default_value] leave {a,b,c} to add.
        newVariableNames.removeAll(existingColumns);

        if (!newVariableNames.isEmpty()) {
            DataStoreAuditContext auditContext = new DataStoreAuditContext(userName, "Add variable to global variable store");
            dataStoreCreationService.addColumns(globalVariablesDataStore.getId(), newVariableNames, auditContext);
            // remove obsolete 'default_value' column
            boolean hasDefaultValueColumn = existingColumns.contains("default_value");
            // existingColumns was read before addColumns ran, so a size of 1 means default_value
            // was the store's only column before the new ones were added.
            if (hasDefaultValueColumn && (existingColumns.size() == 1)) {
                this.removeDefaultValueColumnFromGlobalVariables(userName);
            }
        }
        // This line is logged even when the set is empty.
        logger.info("Created new variables in global store {}", newVariableNames);
        // Answers of the store's field schema are re-sorted only when columns were actually added.
        if (!newVariableNames.isEmpty()) {
            Long fieldSchemaId = globalVariablesDataStore.getFieldSchema().getId();
            answerService.sortAnswersLexicographically(fieldSchemaId);
        }
        return newVariableNames;
    }

    private void removeDefaultValueColumnFromGlobalVariables(String userName) {
        String dataStoreName = systemExternalDataStoreService.getGlobalVariablesDataStoreName();
        Set<String> defaultValueColumnSet = Collections.singleton("default_value");
        // The column is removed by store name, with the user name recorded.
        dataStoreService.removeDataStoreColumns(dataStoreName, defaultValueColumnSet, userName);
        logger.debug("'default_value' variable was removed from 'Global Variables' data store");
    }
}
