/*
 * Repository contract for composite work settings. Beyond generic persistence, it offers one
 * criteria-driven lookup that also brings in campaigns.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import java.util.List;

public interface ICompositeWorkSettingRepository extends IGenericRepository<CompositeWorkSetting, Long> {

    List<CompositeWorkSetting> getCompositeWorkSettingsWithCampaigns(SimpleCriteriaBuilder criteria);
}
