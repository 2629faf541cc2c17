/*
 * Declares one operation turning query criteria into submission statistics.
 */
package com.dorsadex.service.hit;

import com.zallero.repository.SimpleCriteriaBuilder;

public interface IHitStatisticsService {

    HitSubmissionStatistics calculateSubmissionStatistics(SimpleCriteriaBuilder criteria);
}
