/*
 * Specialises the work-setting contract for MachineWorkSetting with copying, lookup by template
 * and public id, and criteria queries that include templates.
 */
package com.zallero.requester.service.usecase;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.MachineWorkSetting;

import java.util.List;

public interface IMachineWorkSettingService extends IAbstractWorkSettingService<MachineWorkSetting> {

    public MachineWorkSetting copy(Long id, String clonedWorkSettingsName);

    public List<MachineWorkSetting> getByTemplate(Template t);

    /**
     * Redeclares the inherited getBlank, whose type parameter already makes it return
     * MachineWorkSetting, so the contract is unchanged.
     */
    @Override
    public MachineWorkSetting getBlank();
    
    public MachineWorkSetting getByPublicId(String publicId);

	public List<MachineWorkSetting> getMachineWorkSettingsWithTemplates(
			SimpleCriteriaBuilder simpleCriteriaBuilder);

}
