/*
 * Imports the config files of a bundle jar as machine configs within one transaction. Main and
 * include configs are merged by resource path and ordered by the topological sorting service. Each
 * file is then looked up by display name and gavc: a match is updated in place, otherwise a new
 * config is created. Only newly created main configs get an automatically created active machine
 * campaign. Include configs and updates never get one.
 */
package com.dorsadex.service.machine.bundle.impl;

import com.zallero.appliance.conversion.MachineConfigParseUtils;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.IncludableBotConfig;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.machine.MachineConfigBundle;
import com.zallero.requester.model.machine.MachineConfigSourceType;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.utils.UUIDUtils;
import com.google.common.collect.Maps;
import com.dorsadex.api.service.ITopologicalConfigSortingService;
import com.dorsadex.service.machine.bundle.IMachineConfigBundleImportService;
import com.dorsadex.service.machine.bundle.jar.ConfigBundleJarContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MachineConfigBundleImportService implements IMachineConfigBundleImportService {

	/**
	 * Model name, model version and bare file name, e.g. "Bots v2.1 (foo)".
	 */
	private static final String MACHINE_CONFIG_NAME_FORMAT = "%s v%s (%s)";
	private static final Logger logger = LoggerFactory.getLogger(MachineConfigBundleImportService.class);

	private final IMachineConfigService machineConfigService;
	private final IAccountService accountService;
	private final ICampaignService campaignService;
	private final ITopologicalConfigSortingService configSortingService;

	@Autowired
	public MachineConfigBundleImportService(IMachineConfigService machineConfigService, IAccountService accountService, ICampaignService campaignService,
			ITopologicalConfigSortingService configSortingService) {
		this.machineConfigService = machineConfigService;
		this.accountService = accountService;
		this.campaignService = campaignService;
		this.configSortingService = configSortingService;
	}

	@Override
	@Transactional
	public List<MachineConfig> importMachineConfigsFromBundle(MachineConfigBundle bundle, ConfigBundleJarContent content, Model model) {
		final Set<String> mainConfigKeys = content.getMainConfigs().keySet();
		Map<String, String> mixedConfigs = new HashMap<>(content.getIncludeConfigs());
		// Main configs are added after includes, so a path present in both keeps the main content
		// and is still treated as main by the key check below.
		mixedConfigs.putAll(content.getMainConfigs());

		if (mixedConfigs.isEmpty()) {
			// An empty bundle is only logged; the loop then runs zero times and an empty list is
			// returned.
			logger.warn("Bundle {} does not contain any config", bundle.getGav());
		}

		List<Entry<String, String>> sortedConfigEntries = sortConfigEntries(mixedConfigs);

		final List<MachineConfig> res = new ArrayList<>();

		for (Entry<String, String> configEntry : sortedConfigEntries) {
			// Only the main keys captured before merging decide the type, which in turn decides
			// the gavc segment and whether a campaign is created.
			boolean isMainConfig = mainConfigKeys.contains(configEntry.getKey());
			final MachineConfig importedConfig = processConfigEntry(bundle, model, configEntry, isMainConfig);
			res.add(importedConfig);
		}

		return res;
	}

	private List<Entry<String, String>> sortConfigEntries(Map<String, String> unsortedConfigs) {
		// Entries are wrapped as BotConfig so the sorting service sees each file's bare name as
		// both uuid and inclusion code.
		final List<BotConfig> configs = unsortedConfigs.entrySet().stream().map(e -> new BotConfig(e.getKey(), e.getValue())).collect(Collectors.toList());

		List<BotConfig> sortedConfigs = configSortingService.sortConfigs(configs);
		// Converted back to path/content entries, preserving the order the sorting service
		// returned.
		return sortedConfigs.stream().map(c -> Maps.immutableEntry(c.getResourcePath(), c.getContent())).collect(Collectors.toList());
	}

	private MachineConfig processConfigEntry(MachineConfigBundle bundle, Model model, Entry<String, String> configEntry, boolean isMainConfig) {
		String configContent = configEntry.getValue();
		String configName = buildConfigName(model, configEntry.getKey());
		final String configType = isMainConfig ? "main" : "include";
		// For gav "g:a:1.0" and key "cfg/foo.xml" of a main config this gives "g:a:1.0:main:foo".
		final String gavc = bundle.getGav() + ":" + configType + ":" + getConfigFileNameWithoutSuffix(configEntry.getKey());

		// Preprocessing runs before the lookup, so both the update and create paths save the
		// processed content.
		configContent = MachineConfigParseUtils.preprocessIncludeConfigDirectives(configContent, bundle.getGav());

		// The lookup needs both name and gavc to match; because the name embeds the model version,
		// a bundle with a new version creates new configs rather than updating old ones.
		MachineConfig machineConfig = machineConfigService.getByNameAndGavc(configName, gavc);

		if (machineConfig != null) {
			logger.info("Updating machine config from bundle");
			return updateAndSaveMachineConfig(machineConfig, bundle, configContent);
		} else {
			logger.info("Creating new machine config from bundle");
			return createAndSaveMachineConfig(bundle, configContent, configName, gavc, isMainConfig);
		}
	}

	private MachineConfig createAndSaveMachineConfig(MachineConfigBundle bundle, String configContent, String configName, final String gavc,
			boolean createCampaign) {
		MachineConfig machineConfig = new MachineConfig();
		machineConfig.setContent(configContent);
		machineConfig.setName(configName);
		// Every created config gets a fresh UUID and the current account's UUID.
		machineConfig.setUuid(UUIDUtils.generateUUID());
		machineConfig.setAccountUUID(accountService.getAccount().getUuid());
		machineConfig.setSourceType(MachineConfigSourceType.BUNDLE);
		machineConfig.setBundle(bundle);
		machineConfig.setGavc(gavc);
		machineConfig.setDeleted(false);
		machineConfig.setMachineWorkSettingType(MachineWorkSettingType.BASIC);

		// The inclusion code is set equal to the gavc.
		machineConfig.setInclusionCode(machineConfig.getGavc());
		// The saved instance returned by the service is kept, so the campaign links to the
		// persisted config.
		machineConfig = machineConfigService.save(machineConfig);

		if (createCampaign) {
			createMachineCampaign(configName, machineConfig);
		}
		return machineConfig;
	}

	/**
	 * Only content, bundle and inclusion code are refreshed; name, uuid, account and gavc stay as
	 * stored, and no campaign is touched.
	 */
	private MachineConfig updateAndSaveMachineConfig(MachineConfig machineConfig, MachineConfigBundle bundle, String configContent) {
		machineConfig.setContent(configContent);
		machineConfig.setBundle(bundle);
		machineConfig.setInclusionCode(machineConfig.getGavc());
		machineConfig = machineConfigService.save(machineConfig);
		return machineConfig;
	}

	/**
	 * The campaign is titled with the config name, stamped with the current time, and saved as a
	 * single, active, machine-executed campaign marked as created automatically.
	 */
	private Campaign createMachineCampaign(String configName, MachineConfig machineConfig) {
		Campaign machineCampaign = new Campaign();
		machineCampaign.setTitle(configName);
		machineCampaign.setUuid(UUIDUtils.generateUUID());
		machineCampaign.setMachineConfig(machineConfig);
		machineCampaign.setCreatioDate(new Date());
		machineCampaign.setType(CampaignType.SINGLE);
		machineCampaign.setExecutingType(ExecutingTypeEnum.MACHINE);
		machineCampaign.setActive(true);
		machineCampaign.setStatus(CampaignStatus.ACTIVE);
		machineCampaign.setOrigination(Origination.CREATED_AUTOMATICALLY);

		return campaignService.save(machineCampaign);
	}

	private String buildConfigName(Model model, String configName) {
		return String.format(MACHINE_CONFIG_NAME_FORMAT, model.getName(), model.getVersion(), getConfigFileNameWithoutSuffix(configName));
	}

	/**
	 * Takes the text between the last slash and the last dot: "a/b/foo.xml" gives "foo", "foo.xml"
	 * gives "foo". A name with no dot, or whose last dot comes before its last slash, makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private static String getConfigFileNameWithoutSuffix(String configName) {
		return configName.substring(configName.lastIndexOf("/") + 1, configName.lastIndexOf("."));
	}

	/**
	 * Because uuid and inclusion code are both the bare file name, two paths with the same file
	 * name in different folders present identical identifiers to the sorting service.
	 */
	private static class BotConfig implements IncludableBotConfig {
		private final String resourcePath;
		private final String content;

		public BotConfig(String resourcePath, String content) {
			this.resourcePath = resourcePath;
			this.content = content;
		}

		@Override
		public String getUuid() {
			return getConfigFileNameWithoutSuffix(resourcePath);
		}

		@Override
		public String getInclusionCode() {
			return getConfigFileNameWithoutSuffix(resourcePath);
		}

		@Override
		public String getContent() {
			return content;
		}

		public String getResourcePath() {
			return resourcePath;
		}

		@Override
		public String toString() {
			return "BotConfig [resourcePath=" + resourcePath + ", content=" + content + "]";
		}
	}
}
