/*
 * Specialises the work-setting contract for WorkSetting with template and content-type queries,
 * copying, export preparation, reference checks against active and softly deleted entities,
 * counting by qualification preset and id-to-title lookup.
 */
package com.zallero.requester.service.usecase;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingContentType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IWorkSettingService extends IAbstractWorkSettingService<WorkSetting> {

	public List<WorkSetting> getByTemplate(Template t);

	public WorkSetting copy(Long id, String clonedWorkSettingsName);

	public WorkSetting initWorkSettingRulesForExport(WorkSetting workSetting);

	public List<WorkSetting> findByContentType(WorkSettingContentType contentType);
	
	public boolean isReferencedByActiveEntity(Long id);

	public boolean isReferencedBySoftlyDeletedEntity(Long id);

	public int countByQualificationPreset(Long id);

	/**
	 * Returns titles keyed by work-setting id for the ids asked for.
	 */
	public Map<Long, String> getWorkSettingTitleMap(Set<Long> workSettingIds);

	public List<WorkSetting> getWorkSettingsWithTemplates(SimpleCriteriaBuilder simpleCriteriaBuilder);
    
    public WorkSetting getByPublicId(String publicId);
}
