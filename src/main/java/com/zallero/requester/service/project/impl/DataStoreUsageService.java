/*
 * Finds which data stores the steps of a campaign use, either in a saved campaign resolved through
 * the data store service or in a deserialized project package resolved against the package's own
 * stores. Machine steps are scanned for the tags listed in DATA_STORE_USAGE_PLUGINS, reading the
 * store name from the mapped attribute. Human steps yield usages from question answers that carry
 * a store id or hierarchical-select options. Resolution sets the matching store on each usage;
 * resolved usages can then be grouped by store name, and a store name can be rewritten inside a
 * config's content.
 */
package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.project.ProjectDataStore;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.project.IDataStoreUsageService;
import com.zallero.requester.service.project.dto.DataStoreUsage;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;
import com.zallero.requester.util.IXmlModificationService;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Service to work with usages of data stores within the business process.
 * </p>
 */

@Service
public class DataStoreUsageService implements IDataStoreUsageService {

	// Plugin tag name -> attribute holding the data store name
	private static final Map<String, String> DATA_STORE_USAGE_PLUGINS = ImmutableMap.of(
			"datastore", "name", 
			"insert-datastore", "datastore-name",
			"create-datastore", "name"
	);

	@Autowired
	private IMachineConfigService machineConfigService;

	@Autowired
	private IExternalDataStoreService dataStoreService;

	@Autowired
	private ICampaignService campaignService;

	@Autowired
	private IXmlModificationService xmlModificationService;

	// Override Methods

	@Override
	@Transactional(readOnly = true)
	public Set<DataStoreUsage> findUsedDataStores(Long campaignId) {
		// Runs in a read-only transaction, and the loaded campaign's usages are resolved through
		// the data store service, dropping those with no matching store.
		Campaign campaign = campaignService.getById(campaignId);

		return findUsedDataStores(campaign, true);
	}

	@Override
	public Set<DataStoreUsage> findUsedDataStoresInDeserializedProject(Project project) {
		Set<DataStoreUsage> usages = new HashSet<>();
		for (Run businessProcess : project.getBusinessProcesses()) {
			Campaign campaign = businessProcess.getCampaign();

			// Usages are gathered here without a service lookup; they are matched against the
			// package's own stores below instead.
			Set<DataStoreUsage> processUsages = findUsedDataStores(campaign, false);
			usages.addAll(processUsages);
		}

		// Resolve available datastores
		resolveDataStoreUsingDeserializedProject(usages, project);

		// The set returned by the resolve call is not kept: matched usages are updated in place
		// through setDataStore, and every collected usage, matched or not, is returned.
		return usages;
	}

	@Override
	public Set<DataStoreUsage> resolveDataStoreUsingService(Set<DataStoreUsage> usages) {
		Set<DataStoreUsage> resolvedUsages = new HashSet<>();

		for (DataStoreUsage usage : usages) {

			ExternalDataStore dataStore = null;

			// A store id takes precedence over a name; a usage with neither throws
			// IllegalArgumentException.
			if (usage.getDataStoreId() != null) {
				dataStore = dataStoreService.getById(usage.getDataStoreId());
			} else {
				if (usage.getDataStoreName() == null) {
					throw new IllegalArgumentException("Data store id and name are empty in " + usage);
				}
				dataStore = dataStoreService.getByName(usage.getDataStoreName());
			}

			// Usages whose id or name finds no store are left out of the result, so the result can
			// be smaller than the input.
			if (dataStore != null) {
				usage.setDataStore(dataStore);
				resolvedUsages.add(usage);
			}
		}

		return resolvedUsages;
	}

	@Override
	public Set<DataStoreUsage> resolveDataStoreUsingDeserializedProject(Set<DataStoreUsage> usages, Project project) {
		// Holds the stores packed in the project; matching below searches only these, never the
		// instance.
		Set<ExternalDataStore> exportedDataStores = new HashSet<>();
		for (ProjectDataStore pds : project.getProjectDataStores()) {
			exportedDataStores.add(pds.getDataStore());
		}

		Set<DataStoreUsage> resolvedUsages = new HashSet<>();

		for (DataStoreUsage usage : usages) {

			ExternalDataStore dataStore = null;

			if (usage.getDataStoreId() != null) {
				for (ExternalDataStore exportedDataStore : exportedDataStores) {
					// The loop does not stop at the first match, so if several packaged stores
					// share the id, the one the set yields last wins; the name loop below behaves
					// the same way.
					if (usage.getDataStoreId().equals(exportedDataStore.getId())) {
						dataStore = exportedDataStore;
					}
				}
			} else {
				if (usage.getDataStoreName() == null) {
					throw new IllegalArgumentException("Data store id and name are empty in " + usage);
				}
				for (ExternalDataStore exportedDataStore : exportedDataStores) {
					if (usage.getDataStoreName().equals(exportedDataStore.getName())) {
						dataStore = exportedDataStore;
					}
				}
			}

			if (dataStore != null) {
				usage.setDataStore(dataStore);
				resolvedUsages.add(usage);
			}
		}

		return resolvedUsages;
	}

	@Override
	public String changeDataStoreName(String configContent, String oldName, String newName) {
		String updatedConfig = configContent;

		for (Map.Entry<String, String> dsPluginEntry : DATA_STORE_USAGE_PLUGINS.entrySet()) {
			String pluginName = dsPluginEntry.getKey();
			// The presence test uses the unmodified content and a plain substring search, so it is
			// coarse. Content with only an insert-datastore tag also contains "datastore", so
			// updates are attempted for both the datastore and insert-datastore tags, and the
			// modification service decides what actually changes. Each update takes the previous
			// output as input, so changes from earlier tags are kept.
			if (configContent.contains(pluginName)) {
				updatedConfig = xmlModificationService.updateAttributeValue(updatedConfig, pluginName,
						dsPluginEntry.getValue(), oldName, newName);
			}
		}

		return updatedConfig;
	}

	@Override
	public Map<String, Set<DataStoreUsage>> indexDataStoreUsagesByName(Set<DataStoreUsage> resolvedUsages) {
		Map<String, Set<DataStoreUsage>> usageIndex = new HashMap<>();

		for (DataStoreUsage usage : resolvedUsages) {
			// Needs resolved usages, since a usage without a data store fails here with a
			// NullPointerException; usages of the same store land in one set under its name.
			String dataStoreName = usage.getDataStore().getName();

			Set<DataStoreUsage> indexedUsages = usageIndex.get(dataStoreName);

			if (indexedUsages == null) {
				indexedUsages = new HashSet<>();
				usageIndex.put(dataStoreName, indexedUsages);
			}

			indexedUsages.add(usage);
		}

		return usageIndex;
	}

	// Implementation

	private Set<DataStoreUsage> findUsedDataStores(Campaign campaign, boolean resolveDataStores) {
		Set<DataStoreUsage> res = new HashSet<>();

		// Composite campaigns are scanned step by step, skipping the final-results step; any other
		// campaign is scanned as a single step.
		if (campaign.isComposite()) {
			for (CampaignMap step : campaign.getCampaignMaps()) {
				if (step.isFinalResultsStep()) {
					continue;
				}

				Campaign stepCampaign = step.getCampaign();

				Set<DataStoreUsage> usedDataStores = findUsedDataStoresInSingleCampaign(stepCampaign);

				res.addAll(usedDataStores);

			}

		} else {
			res = findUsedDataStoresInSingleCampaign(campaign);
		}

		// With resolution on, usages whose store cannot be found are dropped from the result.
		if (resolveDataStores) {
			// Resolve data stores
			res = resolveDataStoreUsingService(res);
		}

		return res;
	}

	private Set<DataStoreUsage> findUsedDataStoresInSingleCampaign(Campaign stepCampaign) {
		// Human steps are read from their question; every other step is treated as a machine step
		// and read from its machine config.
		if (stepCampaign.isHuman()) {
			return findUsedDataStoresInQuestion(stepCampaign.getQuestion());
		}

		return findUsedDataStoresInMachineConfig(stepCampaign.getMachineConfig());
	}

	private Set<DataStoreUsage> findUsedDataStoresInMachineConfig(MachineConfig config) {
		Set<DataStoreUsage> res = new HashSet<>();

		for (Map.Entry<String, String> dsPluginEntry : DATA_STORE_USAGE_PLUGINS.entrySet()) {

			String pluginName = dsPluginEntry.getKey();

			Set<DataStoreUsage> pluginUsages = findDataStorePluginUsages(config, pluginName,
					dsPluginEntry.getValue());

			res.addAll(pluginUsages);
		}

		return res;
	}

	private Set<DataStoreUsage> findDataStorePluginUsages(MachineConfig machineConfig, String pluginName,
			String attributeName) {

		List<MachineConfigTagUsage> usages = machineConfigService.findTagUsages(machineConfig, pluginName);

		Set<DataStoreUsage> res = new HashSet<>();
		for (MachineConfigTagUsage usage : usages) {
			// If the tag lacks the attribute, the name passed on is null.
			String dataStoreName = usage.getAttributes().get(attributeName);
			// Each usage is tied to the config that contains the tag, as reported by the tag
			// usage, which may differ from the config being scanned.
			DataStoreUsage usageRecord = new DataStoreUsage(dataStoreName, usage.getContainingConfig());
			res.add(usageRecord);
		}

		return res;
	}

	private Set<DataStoreUsage> findUsedDataStoresInQuestion(Question question) {
		Set<DataStoreUsage> usages = new HashSet<>();
		// A step without a question yields no usages.
		if (question != null) {
			for (Answer answer : question.getAnswers()) {
				Long dataStoreId = answer.getDataStoreId();

				if (dataStoreId != null) {
					DataStoreUsage usage = new DataStoreUsage(dataStoreId, question);
					usages.add(usage);
				}

				// One answer can add two usages: one by its data store id, and one built from its
				// non-empty options when it is a hierarchical select.
				if (AnswerTypeEnum.HIERARCHICAL_SELECT.equals(answer.getType()) && answer.getOptions() != null
						&& !answer.getOptions().isEmpty()) {
					DataStoreUsage usage = new DataStoreUsage(answer.getOptions(), question);
					usages.add(usage);
				}
			}
		}
		return usages;
	}

}
