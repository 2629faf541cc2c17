/*
 * Unchecked exception whose only state is the message passed to RuntimeException.
 */
package com.zallero.requester.service.mes.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.service.mes.ITaskDistributionStrategy;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDistributionStrategy implements ITaskDistributionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDistributionStrategy.class);

    /**
     * Linked tasks are placed first, so they use up a crowd's slots before any not-linked task is
     * tried. Each not-linked task then takes a free slot in its own crowd, otherwise one in the
     * first other crowd with room. A task that fits nowhere ends up in no list. The map is logged,
     * tasks that stayed in their own crowd are removed, and it is logged again.
     */
    @Override
    public Map<Crowd, List<EndpointTask>> getTaskRedistribution(List<EndpointTask> endpointTasks, Map<Crowd, List<AwsHit>> newDistribution) {
        // Empty input returns a new empty map at once, without reading newDistribution.
        if (endpointTasks.isEmpty()) {
            logger.debug("There are no endpoint tasks to re-distribute.");
            return new HashMap<Crowd, List<EndpointTask>>();
        }

        List<EndpointTask> linkedEndpointTasks = EndpointTaskDataConverter.getLinked(endpointTasks);
        Map<Crowd, List<EndpointTask>> result = getStartDistribution(linkedEndpointTasks, newDistribution);

        List<EndpointTask> notLinkedEndpointTasks = EndpointTaskDataConverter.getNotLinked(endpointTasks);

        for (EndpointTask et : notLinkedEndpointTasks) {
            if (!distributeToOwnCrowd(result, et, newDistribution)) {
                distributeToNotOwnCrowd(result, et, newDistribution);
            }
        }
        // This first log still counts tasks that kept their own crowd.
        logRedistributionResults(result, false);

        // Only moved tasks remain. Example: a crowd holding its own two linked tasks plus one task
        // from another crowd ends with a list of one.
        excludeNotReDistributed(result);
        logRedistributionResults(result, true);
        return result;
    }

    private boolean distributeToOwnCrowd(Map<Crowd, List<EndpointTask>> result, EndpointTask et, Map<Crowd, List<AwsHit>> newDistribution) {
        Crowd crowd = et.getCrowd();
        return distributeToCrowd(result, et, newDistribution, crowd);
    }

    /**
     * Crowds are tried in the HashMap key-set order, which is not fixed, and the search stops at
     * the first crowd that accepts the task.
     */
    private boolean distributeToNotOwnCrowd(Map<Crowd, List<EndpointTask>> result, EndpointTask et, Map<Crowd, List<AwsHit>> newDistribution) {
        for (Crowd crowd : newDistribution.keySet()) {
            if (et.getCrowd().equals(crowd)){
                continue;
            }
            if (distributeToCrowd(result, et, newDistribution, crowd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A crowd's capacity is the number of hits the new distribution gives it, and linked tasks
     * count against it. Example: with 3 hits and 2 listed tasks the task is appended; a fourth
     * task is refused.
     */
    private boolean distributeToCrowd(Map<Crowd, List<EndpointTask>> result, EndpointTask et, Map<Crowd, List<AwsHit>> newDistribution,
                                      Crowd crowd) {
        List<AwsHit> awsHits = newDistribution.get(crowd);
        List<EndpointTask> endpointTasks = result.get(crowd);
        if (endpointTasks == null) {
            endpointTasks = new ArrayList<EndpointTask>();
        }
        // A crowd absent from the new distribution takes nothing.
        if (awsHits != null) {
            int neededCount = awsHits.size();
            int currentCount = endpointTasks.size();

            if (currentCount < neededCount) {
                endpointTasks.add(et);
                return true;
            }
        }
        return false;
    }

    /**
     * Every crowd of the new distribution gets an empty list first, so distributeToCrowd always
     * finds a list to append to. Linked tasks are then filed under their current crowd with no
     * capacity check, even when that crowd is absent from the new distribution.
     */
    private Map<Crowd, List<EndpointTask>> getStartDistribution(List<EndpointTask> linkedEndpointTasks,
                                                                Map<Crowd, List<AwsHit>> newDistribution) {
        Map<Crowd, List<EndpointTask>> result = new HashMap<Crowd, List<EndpointTask>>();
        for (Crowd c : newDistribution.keySet()) {
            result.put(c, new ArrayList<EndpointTask>());
        }
        for (EndpointTask et : linkedEndpointTasks) {
            Crowd crowd = et.getCrowd();
            if (!result.containsKey(crowd)) {
                result.put(crowd, new ArrayList<EndpointTask>());
            }
            result.get(crowd).add(et);
        }
        return result;
    }

    /**
     * Putting a new value for an existing key is not a structural change, so replacing lists while
     * iterating entrySet does not throw ConcurrentModificationException.
     */
    private void excludeNotReDistributed(Map<Crowd, List<EndpointTask>> result) {
        for (Map.Entry<Crowd, List<EndpointTask>> entry : result.entrySet()) {
            Crowd crowd = entry.getKey();
            List<EndpointTask> ets = entry.getValue();
            List<EndpointTask> newEts = new ArrayList<EndpointTask>();
            for (EndpointTask et : ets) {
                if (!et.getCrowd().equals(crowd)) {
                    newEts.add(et);
                }
            }
            result.put(crowd, newEts);
        }
    }

    private void logRedistributionResults(Map<Crowd, List<EndpointTask>> result, boolean afterOptimization) {
        Map<Crowd, Integer> logResult = new HashMap<Crowd, Integer>();
        Map<Crowd, List<Long>> traceLogResult = new HashMap<Crowd, List<Long>>();
        for (Map.Entry<Crowd, List<EndpointTask>> entry : result.entrySet()) {
            Crowd key = entry.getKey();
            logResult.put(key, entry.getValue().size());
            if (!traceLogResult.containsKey(key)) {
                traceLogResult.put(key, new ArrayList<Long>());
            }
            for (EndpointTask et : entry.getValue()) {
                traceLogResult.get(key).add(et.getId());
            }
        }
        String text = afterOptimization ? "after optimization" : "";
        logger.trace("Re-distribution result {}: {}", text, traceLogResult);
        logger.debug("Re-distribution result {}: {}\n", text, logResult);
    }
}
