/*
 * Adds two lookups of CompositeStepLinkStatistics by run UUID. The one narrowed by rule UUID
 * returns a flat String-keyed map, and the other returns nested String-keyed maps.
 */
package com.zallero.requester.service.campaign;

import com.zallero.requester.model.CompositeStepLinkStatistics;
import com.zallero.requester.service.IBaseService;

import java.util.Map;

public interface ICompositeStepLinkStatisticsService extends IBaseService<CompositeStepLinkStatistics, Long> {

    Map<String, CompositeStepLinkStatistics> findByRunAndRule(String runUuid, String ruleUuid);

    Map<String, Map<String, CompositeStepLinkStatistics>> findByRun(String runUuid);
}
