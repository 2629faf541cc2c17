/*
 * Repository for campaign data sources whose delete only flags the record as deleted instead of
 * removing the row.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.dorsadex.repository.campaign.ICampaignDataSourceRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CampaignDataSource;

import org.springframework.stereotype.Repository;

@Repository
public class CampaignDataSourceRepository extends GenericRepository<CampaignDataSource, Long> implements ICampaignDataSourceRepository {

    @Override
    public void deleteSoftly(CampaignDataSource dataSource) {
        // A source the current session does not hold is merged first, and the merged result is
        // flagged. The flag therefore lands on a session-held object whether the caller passed a
        // held or a detached source.
        CampaignDataSource stored = getSession().contains(dataSource) ? dataSource : merge(dataSource);
        stored.setDeleted(true);
        saveOrUpdate(stored);
    }
}
