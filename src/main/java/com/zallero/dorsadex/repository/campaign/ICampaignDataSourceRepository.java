package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CampaignDataSource;

/**
 * Campaign data sources, which can be deleted softly.
 */
public interface ICampaignDataSourceRepository extends IGenericRepository<CampaignDataSource, Long> {

    /**
     * Marks the data source deleted; the row stays.
     */
    void deleteSoftly(CampaignDataSource dataSource);
}
