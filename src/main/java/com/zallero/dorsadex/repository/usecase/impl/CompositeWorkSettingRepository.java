/*
 * Loads composite work settings through the inherited criteria query. It always adds a join on the
 * campaign association to whatever filters the caller supplies.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.ICompositeWorkSettingRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class CompositeWorkSettingRepository extends GenericRepository<CompositeWorkSetting, Long> implements ICompositeWorkSettingRepository {

    @Override
    public List<CompositeWorkSetting> getCompositeWorkSettingsWithCampaigns(SimpleCriteriaBuilder criteria) {
        // A null criteria is accepted and replaced by getInstance(). Otherwise the join is added
        // to what clone() returns rather than to the caller's reference.
        SimpleCriteriaBuilder builder = criteria == null ? SimpleCriteriaBuilder.getInstance() : criteria.clone();
        return getByCriteria(builder.join("campaign"));
    }
}
