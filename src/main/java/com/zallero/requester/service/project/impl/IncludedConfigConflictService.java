/*
 * Finds the configs that the machine steps of a deserialized project include, directly or through
 * other included configs, and compares them with instance configs that share the same inclusion
 * code. It then applies the chosen resolution to each conflict.
 * findIncludedConfigsInDeserializedProject feeds both findIncludedConfigConflicts, which proposes
 * SKIP_IMPORT as the default resolution, and processMachineConfigConflicts, which copies,
 * overwrites or substitutes configs according to the resolutions it receives keyed by config name.
 * The processing result maps the version UUIDs of renamed packaged configs to their saved copies,
 * and maps inclusion codes to existing configs used in place of packaged ones.
 */
package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.IIncludedConfigConflictService;
import com.zallero.requester.service.project.dto.IncludedConfigResolutionInfo;
import com.zallero.requester.service.project.dto.MachineConfigConflict;
import com.zallero.requester.service.project.dto.MachineConfigConflictInfo;
import com.zallero.requester.service.project.dto.PackageImportConflictResolution;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.service.xml.impl.BaseImportService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to find and process conflicts related to included configurations
 */

@Service
public class IncludedConfigConflictService extends BaseImportService implements IIncludedConfigConflictService {

	private static final Logger logger = LoggerFactory.getLogger(IncludedConfigConflictService.class);

	@Autowired
	private IMachineConfigService machineConfigService;

	@Autowired
	private ImportLog importLog;

	@Override
	public Set<MachineConfig> findIncludedConfigsInDeserializedProject(Project project) {
		Set<MachineConfig> configs = new HashSet<>();

		for (Run businessProcess : project.getBusinessProcesses()) {
			// Each business process's campaign adds its included configs, and the set merges
			// configs shared between processes.
			configs.addAll(findUsedConfigs(businessProcess.getCampaign()));
		}
		return configs;
	}

	@Override
	public Set<MachineConfigConflict> findIncludedConfigConflicts(Set<MachineConfig> configs) {
		Set<MachineConfigConflict> configConflicts = new HashSet<>();
		for (MachineConfig config : configs) {
			// Packaged and instance configs are matched by inclusion code, not by name or id.
			MachineConfig existingConfig = machineConfigService.getByInclusionCode(config.getInclusionCode());
			// A matching version UUID counts as the same version, so no conflict is reported.
			if (existingConfig != null
					&& !existingConfig.getVersion().getVersionUuid().equals(config.getVersion().getVersionUuid())) {

				MachineConfigConflictInfo existingConfigConflictInfo = new MachineConfigConflictInfo(
						existingConfig.getId(), existingConfig.getName(), existingConfig.getVersion().getVersionUuid(),
						existingConfig.getVersion().getLastModified());

				MachineConfigConflictInfo packagedConfigConflictInfo = new MachineConfigConflictInfo(config.getId(),
						config.getName(), config.getVersion().getVersionUuid(), config.getVersion().getLastModified());

				// Even with different version UUIDs, identical content produces no conflict.
				if (!existingConfig.getContent().equals(config.getContent())) {
					// SKIP_IMPORT is set as the initial resolution of each reported conflict.
					configConflicts.add(
							new MachineConfigConflict(existingConfigConflictInfo, packagedConfigConflictInfo,
									PackageImportConflictResolution.SKIP_IMPORT));
				}
			}
		}
		return configConflicts;
	}

	@Override
	public IncludedConfigResolutionInfo processMachineConfigConflicts(Project project,
			Map<String, MachineConfigConflict> configConflicts) {
		Map<String, MachineConfig> savedWithChangedVersionUuids = new HashMap<>();
		Map<String, MachineConfig> existedMachineConfigs = new HashMap<>();
		Set<Long> existedMachineConfigIds = new HashSet<>();

		// With a null or empty conflict map nothing is processed, and both maps in the result stay
		// empty.
		if (MapUtils.isNotEmpty(configConflicts)) {
			Set<MachineConfig> packagedConfigs = findIncludedConfigsInDeserializedProject(project);
			for (MachineConfig packagedConfig : packagedConfigs) {
				// Conflicts are keyed by the packaged config's name, so a packaged config with no
				// entry is left untouched.
				MachineConfigConflict conflict = configConflicts.get(packagedConfig.getName());

				if (conflict != null) { // conflict exists. Processing conflicts
					String packagedCode = packagedConfig.getInclusionCode();
					String configLogDescription = ImportLog.getObjectDescriptionForLog(packagedConfig);

					if (conflict.getResolution() == PackageImportConflictResolution.CREATE_WITH_NEW_NAME) {
						String packagedName = conflict.getPackagedObject().getName();
						// A copy is saved under the new name from the conflict, with the packaged
						// inclusion code and content, and is indexed below by the packaged version
						// UUID.
						MachineConfig savedConfigCopy = machineConfigService.copy(packagedCode, packagedName,
								packagedConfig.getContent());

						importLog.logInfo(logger,
								"Import included config with changed name Config - '%s'. New config name - '%s' ",
								configLogDescription, packagedName);
						String packagedVersionUuid = packagedConfig.getVersion().getVersionUuid();
						savedWithChangedVersionUuids.put(packagedVersionUuid, savedConfigCopy);
					} else if (conflict.getResolution() == PackageImportConflictResolution.REPLACE_EXISTING) {
						importLog.logInfo(logger, "Replace existing included config '%s' with packaged one",
								configLogDescription);
						// The instance config with the packaged inclusion code receives the
						// packaged content; nothing is recorded in the result for it.
						machineConfigService.updateExistingConfigContent(packagedCode, packagedConfig);
					} else if (conflict.getResolution() == PackageImportConflictResolution.SKIP_IMPORT) {
						// Only the id is collected here; the existing configs are loaded together
						// after the loop.
						Long existedMachineConfigId = conflict.getExistingObject().getId();
						existedMachineConfigIds.add(existedMachineConfigId);
						importLog.logInfo(logger,
								"Packaged config '%s' will be replaced with currenly existed config with id %d",
								configLogDescription, existedMachineConfigId);
					}

				}
			}
		}

		if (!existedMachineConfigIds.isEmpty()) {
			// load existed machine configs in one query

			List<MachineConfig> machineConfigList = machineConfigService.getByIds(existedMachineConfigIds);
			// The loaded configs are indexed by inclusion code; if two share a code, the later one
			// replaces the earlier.
			machineConfigList.stream().forEach(mc -> {
				MachineConfig config = existedMachineConfigs.put(mc.getInclusionCode(), mc);
			});
		}

		IncludedConfigResolutionInfo result = new IncludedConfigResolutionInfo(existedMachineConfigs,
				savedWithChangedVersionUuids);

		return result;
	}

	// Implementation

	private Set<MachineConfig> findUsedConfigs(Campaign campaign) {
		Set<MachineConfig> res = new HashSet<>();

		if (campaign.isComposite()) {
			for (CampaignMap step : campaign.getCampaignMaps()) {
				if (step.isFinalResultsStep()) {
					continue;
				}
				res.addAll(findIncludedConfigsInSingleCampaign(step.getCampaign()));
			}
		} else {
			res.addAll(findIncludedConfigsInSingleCampaign(campaign));
		}
		return res;
	}

	private Set<MachineConfig> findIncludedConfigsInSingleCampaign(Campaign stepCampaign) {
		// Only machine steps contribute, and the step's own machine config is not added, only the
		// configs it includes.
		if (stepCampaign.isMachine()) {
			Set<MachineConfig> res = new HashSet<>();
			for (MachineConfig config : stepCampaign.getMachineConfig().getIncludedConfigs()) {
				this.addIncludedConfigsRecursively(config, res);
			}

			return res;
		}

		return Collections.emptySet();
	}

	private void addIncludedConfigsRecursively(MachineConfig config, Set<MachineConfig> inclusions) {
		// Set.add returning false stops the recursion at an already seen config, which also ends
		// include cycles: if A includes B and B includes A, adding A recurses into B, adding B
		// recurses into A, and the second add of A returns false.
		boolean added = inclusions.add(config);

		if (added) {
			for (MachineConfig inclusion : config.getIncludedConfigs()) {
				this.addIncludedConfigsRecursively(inclusion, inclusions);
			}
		}
	}

}
