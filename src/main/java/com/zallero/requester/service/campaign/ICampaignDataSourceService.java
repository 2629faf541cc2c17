/*
 * Adds to the generic IBaseService operations for CampaignDataSource a single lookup by UUID
 * string.
 */
package com.zallero.requester.service.campaign;

import com.zallero.requester.model.CampaignDataSource;
import com.zallero.requester.service.IBaseService;

public interface ICampaignDataSourceService extends IBaseService<CampaignDataSource, Long> {

    CampaignDataSource getByUUID(String uuid);
}
