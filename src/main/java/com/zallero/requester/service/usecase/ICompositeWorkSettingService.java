/*
 * Specialises the work-setting contract for CompositeWorkSetting. It adds saving together with a
 * campaign, copying under a new name, public-id lookup, criteria queries that include campaigns,
 * bulk enabling and disabling that return string lists, and listing of automation settings.
 */
package com.zallero.requester.service.usecase;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.usecase.CompositeWorkSetting;

import java.util.List;

public interface ICompositeWorkSettingService extends IAbstractWorkSettingService<CompositeWorkSetting> {

	public CompositeWorkSetting saveWithCampaign(CompositeWorkSetting workSetting);

	public CompositeWorkSetting copy(Long id, String newName);

	public CompositeWorkSetting getByPublicId(String publicId);
	
	public List<CompositeWorkSetting> getCompositeWorkSettingsWithCampaigns(SimpleCriteriaBuilder simpleCriteriaBuilder);
	
	public List<String> disableWorkSettings(List<CompositeWorkSetting> list);

	public List<String> enableWorkSettings(List<CompositeWorkSetting> list);

	public List<CompositeWorkSetting> getAutomationWorkSettings();

}
