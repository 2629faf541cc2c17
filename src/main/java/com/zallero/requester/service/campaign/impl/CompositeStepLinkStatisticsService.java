/*
 * Spring service that looks up composite step link statistics for a root run and indexes them by
 * outcome id. findByRun returns the run's statistics nested by rule uuid and then outcome id,
 * while findByRunAndRule narrows the query to one rule and returns the inner map alone. Both
 * filter on property names held in the two constants, which name the entity properties being
 * matched.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.requester.model.CompositeStepLinkStatistics;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICompositeStepLinkStatisticsService;
import com.zallero.dorsadex.repository.campaign.ICompositeStepLinkStatisticsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompositeStepLinkStatisticsService extends BaseService<CompositeStepLinkStatistics, Long> implements ICompositeStepLinkStatisticsService {

    private static final String PROPERTY_ROOT_RUN_UUID = "rootRunUUID";
    private static final String PROPERTY_RULE_UUID = "ruleUUID";
    @Autowired
    private ICompositeStepLinkStatisticsRepository repository;
    
    /**
     * Narrows the return type to the statistics repository so the methods here get its specific
     * type.
     */
    @Override
    protected ICompositeStepLinkStatisticsRepository getRepository() {
        return repository;
    }

    @Override
    public Map<String,Map<String,CompositeStepLinkStatistics>> findByRun(String rootRunUUID) {
        Map<String,Map<String,CompositeStepLinkStatistics>> resultMap = new HashMap<String, Map<String,CompositeStepLinkStatistics>>();
        List<CompositeStepLinkStatistics> statisticsList = getRepository().findByProperty(PROPERTY_ROOT_RUN_UUID, rootRunUUID);
        for (CompositeStepLinkStatistics statistics : statisticsList) {
            String ruleUUID = statistics.getRuleUUID();
            // Builds a two-level map: statistics (rule A, outcome x) and (rule A, outcome y) give
            // {A={x=..., y=...}}; a repeated outcome id within one rule keeps the last one
            // returned.
            if(resultMap.containsKey(ruleUUID)){
                resultMap.get(ruleUUID).put(statistics.getOutcomeId(), statistics);
            }else{
                Map<String, CompositeStepLinkStatistics> statisticsMap = new HashMap<String, CompositeStepLinkStatistics>();
                statisticsMap.put(statistics.getOutcomeId(), statistics);
                resultMap.put(ruleUUID, statisticsMap);
            }
        }
        return resultMap;
    }
    
    @Override
    public Map<String, CompositeStepLinkStatistics> findByRunAndRule(String rootRunUUID, String ruleUUID) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PROPERTY_ROOT_RUN_UUID, rootRunUUID);
        properties.put(PROPERTY_RULE_UUID, ruleUUID);
        List<CompositeStepLinkStatistics> statisticsList = getRepository().findByProperties(properties);
        Map<String, CompositeStepLinkStatistics> result = new HashMap<String, CompositeStepLinkStatistics>();
        for (CompositeStepLinkStatistics statistics : statisticsList) {
            // Outcome ids are the keys, so with duplicates only the last statistic for an outcome
            // remains; no match yields an empty map.
            result.put(statistics.getOutcomeId(), statistics);
        }
        return result;
    }

}
