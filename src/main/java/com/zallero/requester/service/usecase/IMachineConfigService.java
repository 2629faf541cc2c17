/*
 * Extends the generic MachineConfig service with lookups by uuid, version uuid, name with gavc and
 * inclusion code, plus copying and content updates. Include handling works from content: codes are
 * extracted from a content string, included configs are resolved per config, and their contents
 * load as a string map. Tag searches return MachineConfigTagUsage entries.
 */
package com.zallero.requester.service.usecase;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.IBaseService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IMachineConfigService extends IBaseService<MachineConfig, Long> {

	/**
	 * Get only configs that are not deleted.
	 * 
	 * @return Collection of non-deleted MachineConfig
	 */
	public Collection<MachineConfig> getNotDeletedMachineConfigs();

	public MachineConfig getByUUID(String uuid);

	public MachineConfig getByVersionUUID(String versionUuid);

	/**
	 * A call with no roles resolves to the single-argument getByUUID above, since Java prefers the
	 * non-varargs match. Pass an empty array to reach this overload.
	 */
	public MachineConfig getByUUID(String uuid, String... mustLockedRoles);

	public MachineConfig getByNameAndGavc(String name, String gavc);

	public MachineConfig copy(Long id, String targetName);

	public MachineConfig copy(String uuid, String toName, String comment);

	public MachineConfig updateExistingConfigContent(String uuid, MachineConfig newMachineConfig);

	public List<MachineConfig> getMachineConfigWithWorkSetting(SimpleCriteriaBuilder simpleCriteriaBuilder);

	List<MachineConfig> getByTemplate(Template template);

	public Map<String, String> loadAllIncludedConfigContents(String containingConfigUuid, String containingConfigVersionUuid);

	public MachineConfig getByInclusionCode(String inclusionCode);

	Set<MachineConfig> loadIncludedConfigs(MachineConfig config);

	public void updateContentWithJsonParameters(MachineConfig config);

	public List<MachineConfigTagUsage> findTagUsages(String tagName, String mustBeOneOfThesePrefixes);

	public List<MachineConfigTagUsage> findTagUsages(MachineConfig parentMachineConfig, String tagName);

	Set<String> extractIncludedConfigCodes(String content);

	public List<MachineConfigTagUsage> findTagUsages(Set<MachineConfig> mustBeIncludesOfTheseConfigs, String tagName);
}
