/*
 * Repository contract for campaign configurations that uses only the generic operations.
 */
package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.configuration.CampaignConfiguration;

public interface ICampaignConfigurationRepository extends IGenericRepository<CampaignConfiguration, Long> {
}
