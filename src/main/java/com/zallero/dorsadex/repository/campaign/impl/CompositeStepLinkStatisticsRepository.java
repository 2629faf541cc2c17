/*
 * Spring repository bean for CompositeStepLinkStatistics keyed by Long ids; it declares no
 * queries, so every operation is the one GenericRepository provides.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.dorsadex.repository.campaign.ICompositeStepLinkStatisticsRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CompositeStepLinkStatistics;

import org.springframework.stereotype.Repository;

@Repository
public class CompositeStepLinkStatisticsRepository extends GenericRepository<CompositeStepLinkStatistics, Long> implements ICompositeStepLinkStatisticsRepository {
}
