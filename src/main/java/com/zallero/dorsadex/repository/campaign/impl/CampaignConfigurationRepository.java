/*
 * Spring repository bean for CampaignConfiguration entities keyed by Long, relying entirely on the
 * generic repository's operations.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.dorsadex.repository.campaign.ICampaignConfigurationRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.configuration.CampaignConfiguration;

import org.springframework.stereotype.Repository;

@Repository
public class CampaignConfigurationRepository extends GenericRepository<CampaignConfiguration, Long> implements ICampaignConfigurationRepository {
}
