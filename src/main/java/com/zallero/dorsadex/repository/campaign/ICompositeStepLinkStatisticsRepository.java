/*
 * Declares the repository contract for CompositeStepLinkStatistics entities keyed by Long ids,
 * adding nothing to the generic repository operations.
 */
package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CompositeStepLinkStatistics;

public interface ICompositeStepLinkStatisticsRepository extends IGenericRepository<CompositeStepLinkStatistics, Long> {
}
