/*
 * Splits hits among crowds level by level, weighting each crowd by its activity percentage and
 * bounding it by its min and max workload. For each level it collects the hits grouped at or below
 * that level, or every remaining group at the last level. It estimates each hit's time and turns
 * the level's total into a time budget per available crowd. The budgets are reshaped by min and
 * then max workload, and hits are dealt round-robin to crowds with budget left. Hits no crowd can
 * take are retried in a recursive pass at the next level, without the exhausted crowds. One
 * LevelContext carries level, pending hits, exhausted crowds and assigned time through every level
 * and pass.
 */
package com.zallero.requester.service.mes.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.requester.service.mes.TaskDistributionStrategyEnum;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.RunHitType;
import com.google.common.base.Functions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedStrategy extends AbstractDistributionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(AdvancedStrategy.class);

    @Override
    public TaskDistributionStrategyEnum getName() {
        return TaskDistributionStrategyEnum.ADVANCED;
    }

    /**
     * The levels run from 1 to the number of sorted priorities; with no priorities the loop is
     * skipped and an empty map is returned. The results of every level and pass are merged into
     * one map.
     */
    @Override
    public Map<Crowd, List<AwsHit>> getTaskDistribution(TaskDistributionStrategyContext context) {
        logger.debug("Start task distribution ({}). Workforce id = {}, name = {}",
                context.getType(), context.getWorkforce().getId(), context.getWorkforce().getName());
        logContextParameters(context);

        Map<Crowd, List<AwsHit>> result = new HashMap<Crowd, List<AwsHit>>();

        Map<Integer, List<AwsHit>> hitsGroupedByLevel = context.getHitsGroupedByLevel();
        // A single LevelContext is shared across all levels, so assigned workload and fully loaded
        // crowds carry over. A crowd that is exhausted at one level is excluded from every later
        // level.
        LevelContext levelContext = new LevelContext();
        SortedSet<Integer> priorities = context.getSortedPriorities();
        int size = priorities.size();
        for (int level = 1; level <= size; level++) {
            List<AwsHit> hits = getHitsAccessibleForLevel(hitsGroupedByLevel, level, size);
            if (hits.isEmpty()) {
                logger.debug("       There is not hits accessible for level {}", level);
            } else {
                levelContext.setLevel(level);
                levelContext.setHits(hits);
                processDistribution(context, result, levelContext);
            }
        }
        logDistributionResults(result);
        logger.debug("Finish task distribution.\n");
        return result;
    }

    /**
     * Takes every group whose key is at or below the level, or every group at the last level,
     * including keys above it. Each taken list is cleared inside the context's map, so a hit is
     * collected once. Example: groups {1:[a], 2:[b], 5:[c]} with three priorities give [a], then
     * [b], then [c].
     */
    private List<AwsHit> getHitsAccessibleForLevel(Map<Integer, List<AwsHit>> hitsGroupedByLevel, int level, int maxLevel) {
        List<AwsHit> result = new ArrayList<AwsHit>();
        for (Map.Entry<Integer, List<AwsHit>> entry : hitsGroupedByLevel.entrySet()) {
            if (entry.getKey() <= level || level == maxLevel) {
                result.addAll(entry.getValue());
                entry.getValue().clear();
            }
        }
        return result;
    }

    /**
     * Recursion ends when a pass leaves nothing undistributed. That includes a pass with no
     * available crowds, because such a pass adds nothing to the leftover list.
     */
    private void processDistribution(TaskDistributionStrategyContext context, Map<Crowd, List<AwsHit>> result,
                                     LevelContext levelContext) {
        Map<Crowd, List<AwsHit>> resultForLevel = distributeForLevel(context, levelContext);

        mergeLevelResults(result, resultForLevel);

        if (!levelContext.getNotDistributedHits().isEmpty()) {
            // Leftover hits become the next pass's hits one level up. The outer loop's setLevel
            // later resets the level.
            levelContext.initNextLevel();
            processDistribution(context, result, levelContext);
        }
    }

    private void mergeLevelResults(Map<Crowd, List<AwsHit>> result, Map<Crowd, List<AwsHit>> resultForLevel) {
        for (Map.Entry<Crowd, List<AwsHit>> entry : resultForLevel.entrySet()) {
            Crowd key = entry.getKey();
            List<AwsHit> hits = entry.getValue();
            if (!result.containsKey(key)) {
                result.put(key, new ArrayList<AwsHit>());
            }
            result.get(key).addAll(hits);
        }
    }

    private Map<Crowd, List<AwsHit>> distributeForLevel(TaskDistributionStrategyContext context, LevelContext levelContext) {
        List<Crowd> crowds = context.getAvailableCrowds(levelContext.getLevel());
        // Crowds exhausted in any earlier level or pass are removed here, so every budget map
        // built below holds only crowds that still have room.
        crowds.removeAll(levelContext.getFullyLoadedCrowds());

        Map<Crowd, List<AwsHit>> result = getInitResultMap(crowds);
        if (crowds.isEmpty()) {
            logger.warn("There are no available crowds.");
        } else {
            logger.debug("      Available licenses: {} for level: {}", crowds, levelContext.getLevel());

            List<HitEstimate> hitEstimates = hitToHitEstimate(context, levelContext.getHits());

            Map<Crowd, Long> timeScopePerLicense = calculateTimeScopePerCrowd(context, hitEstimates, crowds);
            logger.debug("      Time scope per license: {} for level {}", timeScopePerLicense, levelContext.getLevel());

            // The min pass runs before the max pass, so where a minimum and a cap conflict, the
            // cap decides the final budget.
            changeTimeScopeByMinWorkloadForAllLicenses(context, levelContext, timeScopePerLicense);
            changeTimeScopeByMaxWorkloadForAllLicenses(context, levelContext, timeScopePerLicense);

            logger.debug("      Time scope per license after min max workload applied: {} for level {}",
                    timeScopePerLicense, levelContext.getLevel());

            // The cycling iterator keeps its position between hits, so each hit starts with the
            // crowd after the last one tried.
            Iterator<Crowd> crowdIterator = Iterators.cycle(crowds);

            for (HitEstimate estimate : hitEstimates) {
                Crowd crowd = crowdIterator.next();
                boolean hitProcessed = false;
                int index = 0;
                while (!hitProcessed) {
                    long timeScope = timeScopePerLicense.get(crowd);

                    index++;
                    // All crowds.size() crowds have been tried and none has budget left. Example:
                    // with 3 crowds, tries 1 to 3 fail and the fourth gives up. The hit is carried
                    // over and every crowd of this pass is marked fully loaded. Budgets never rise
                    // within the loop, so every later hit of this pass is carried over too.
                    if (index > crowds.size()) {
                        levelContext.getNotDistributedHits().add(estimate.getHit());
                        levelContext.getFullyLoadedCrowds().addAll(crowds);
                        break;
                    }
                    // Any positive budget accepts the whole hit. The budget can go negative: a
                    // budget of 10 taking a 50-unit hit drops to -40, so a crowd can overrun its
                    // share by at most one hit.
                    if (timeScope > 0) {
                        result.get(crowd).add(estimate.getHit());
                        Long time = estimate.getTime();
                        timeScopePerLicense.put(crowd, timeScope - time);
                        storeLevelWorkload(crowd, levelContext, time);
                        hitProcessed = true;
                    } else {
                        crowd = crowdIterator.next();
                    }
                }
            }

            if (!levelContext.getNotDistributedHits().isEmpty()) {
                logger.error("Crowds {} are fully loaded.", crowds);
            }
        }
        return result;
    }

    /**
     * Adds assigned time to the crowd's running workload. Later passes subtract it from the
     * crowd's min and max workload.
     */
    private void storeLevelWorkload(Crowd crowd, LevelContext levelContext, long time) {
        Long workload = levelContext.getWorkloadPerCrowd().get(crowd);
        workload = (workload == null) ? 0 : workload;
        levelContext.getWorkloadPerCrowd().put(crowd, workload + time);
    }

    /**
     * Crowds are taken in descending order of minimum workload. A minimum is the current minimum
     * less the time the crowd already received in this call. When a budget is below its minimum,
     * it is raised to that minimum. The extra time is taken from the crowds later in the order, so
     * budgets already settled earlier stay as they are.
     */
    private void changeTimeScopeByMinWorkloadForAllLicenses(TaskDistributionStrategyContext context, LevelContext levelContext,
                                                            Map<Crowd, Long> timeScopePerCrowd) {
        List<Crowd> sortedLicenses = getSortedLicensePerMinWorkload(context, timeScopePerCrowd.keySet());
        Collections.reverse(sortedLicenses);

        int toIndex = sortedLicenses.size();
        int fromIndex = 0;

        for (Crowd l : sortedLicenses) {
            if (levelContext.getFullyLoadedCrowds().contains(l)) {
                continue;
            }
            Long prevWorkload = levelContext.getWorkloadPerCrowd().get(l);
            prevWorkload = (prevWorkload == null) ? 0 : prevWorkload;
            long minWorkload = context.getCurrentMinWorkload(l) - prevWorkload;
            long timeScope = timeScopePerCrowd.get(l);
            if (timeScope < minWorkload) {
                changeTimeScopeByWorkload(timeScopePerCrowd, sortedLicenses.subList(fromIndex, toIndex), l, minWorkload);
            }
            fromIndex++;
        }
    }

    /**
     * Crowds are taken in ascending order of maximum workload, and each max is reduced by time
     * already assigned. A crowd whose remaining max is zero or less gets a zero budget. A budget
     * above its max is cut to that max. In both cases the freed time moves to crowds later in the
     * order.
     */
    private void changeTimeScopeByMaxWorkloadForAllLicenses(TaskDistributionStrategyContext context, LevelContext levelContext,
                                                            Map<Crowd, Long> timeScopePerCrowd) {
        List<Crowd> sortedCrowds = getSortedCrowdsPerMaxWorkload(context, timeScopePerCrowd.keySet());

        int toIndex = sortedCrowds.size();
        int fromIndex = 0;

        for (Crowd l : sortedCrowds) {
            if (levelContext.getFullyLoadedCrowds().contains(l)) {
                continue;
            }
            Long prevWorkload = levelContext.getWorkloadPerCrowd().get(l);
            prevWorkload = (prevWorkload == null) ? 0 : prevWorkload;
            long maxWorkload = context.getCurrentMaxWorkload(l) - prevWorkload;
            long timeScope = timeScopePerCrowd.get(l);
            if (maxWorkload <= 0) {
                changeTimeScopeByWorkload(timeScopePerCrowd, sortedCrowds.subList(fromIndex, toIndex), l, 0);
            } else if (timeScope > maxWorkload) {
                changeTimeScopeByWorkload(timeScopePerCrowd, sortedCrowds.subList(fromIndex, toIndex), l, maxWorkload);
            }
            fromIndex++;
        }
    }

    /**
     * Sets the current crowd's budget and scales the other crowds in the list so the list's total
     * stays the same, apart from rounding. The factor is 1 - (new - old) / (sum - old). Example:
     * A=600 and B=400, with A set to 700, gives a factor of 1 - 100/400 = 0.75, so B becomes 300
     * and the total stays 1000.
     */
    private void changeTimeScopeByWorkload(Map<Crowd, Long> timeScopePerCrowd, List<Crowd> crowds, Crowd currentCrowd, long newTimeScope) {
        long sumTimeScope = calculateSumTimeScope(timeScopePerCrowd, crowds);
        long oldTimeScope = timeScopePerCrowd.get(currentCrowd);

        double factor = 1 - 1.0 * (newTimeScope - oldTimeScope) / (sumTimeScope - oldTimeScope);
        for (Crowd l : crowds) {
            long time = l.equals(currentCrowd) ? newTimeScope : Math.round(timeScopePerCrowd.get(l) * factor);
            timeScopePerCrowd.put(l, time);
        }
    }

    private List<Crowd> getSortedLicensePerMinWorkload(TaskDistributionStrategyContext context, Set<Crowd> crowds) {
        Map<Crowd, Long> minWorkloadPerCrowd = new HashMap<Crowd, Long>();
        for (Crowd l : crowds) {
            minWorkloadPerCrowd.put(l, context.getCurrentMinWorkload(l));
        }
        return getSortedCrowdsByWorkloadOrder(minWorkloadPerCrowd);
    }

    /**
     * A zero maximum is sorted as Long.MAX_VALUE, so those crowds come last in the max pass.
     */
    private List<Crowd> getSortedCrowdsPerMaxWorkload(TaskDistributionStrategyContext context, Set<Crowd> crowds) {
        Map<Crowd, Long> maxWorkloadPerCrowd = new HashMap<Crowd, Long>();
        for (Crowd l : crowds) {
            Long maxWorkload = context.getCurrentMaxWorkload(l);
            if (maxWorkload == 0) {
                maxWorkload = Long.MAX_VALUE;
            }
            maxWorkloadPerCrowd.put(l, maxWorkload);
        }
        return getSortedCrowdsByWorkloadOrder(maxWorkloadPerCrowd);
    }

    /**
     * Guava's Ordering sorts the crowds in ascending order of their mapped workload and returns a
     * new list.
     */
    private List<Crowd> getSortedCrowdsByWorkloadOrder(Map<Crowd, Long> workloadPerCrowd) {
        return Ordering.natural().onResultOf(
                Functions.forMap(workloadPerCrowd))
                .sortedCopy(workloadPerCrowd.keySet());
    }

    private Map<Crowd, List<AwsHit>> getInitResultMap(List<Crowd> crowds) {
        Map<Crowd, List<AwsHit>> result = new HashMap<Crowd, List<AwsHit>>();
        for (Crowd l : crowds) {
            result.put(l, new ArrayList<AwsHit>());
        }
        return result;
    }

    private List<HitEstimate> hitToHitEstimate(TaskDistributionStrategyContext context, List<AwsHit> hits) {
        List<HitEstimate> result = new ArrayList<HitEstimate>();
        for (AwsHit hit : hits) {
            Long averageAssignmentTime = calculateAverageTypePerHitType(hit, context.getAverageAssignmentTimePerRunHitType());
            // A hit's estimated time is the average time per assignment times its assignment
            // count. Example: 37 × 3 gives 111.
            Long time = averageAssignmentTime * hit.getAssignments();
            result.add(new HitEstimate(hit, time));
        }
        return result;
    }

    /**
     * Averages the known times of the run's hit types using integer division. Example: 30 and 45
     * give 75 / 2 = 37.
     */
    private long calculateAverageTypePerHitType(AwsHit hit, Map<String, Long> averageAssignmentTimePerHitType) {
        int count = 0;
        int sum = 0;
        for (RunHitType rht : hit.getRun().getHitTypes()) {
            Long time = averageAssignmentTimePerHitType.get(rht.getHitTypeId());
            if (time != null) {
                sum += time;
                count++;
            }
        }
        long result = (count == 0) ? 0 : sum / count;
        // If no hit type has a known time, or the average is 0, the question's assignment duration
        // divided by 1000 is used.
        if (result == 0) {
            result = hit.getRun().getQuestion().getAssignmentDuration() / 1000;
        }
        return result;
    }

    /**
     * Each crowd's budget is the level's total estimated time times its adjusted percentage / 100,
     * rounded. Example: a total of 1000 at 63% gives 630.
     */
    private Map<Crowd, Long> calculateTimeScopePerCrowd(TaskDistributionStrategyContext context, List<HitEstimate> hitEstimates,
                                                        List<Crowd> availableCrowds) {
        Long fullTimeScope = calculateHitFullTimeScope(hitEstimates);
        Map<Crowd, Long> result = new HashMap<Crowd, Long>();
        Map<Crowd, Integer> availablePercentage = getAvailablePercentageActivityPerCrowd(context, availableCrowds);
        for (Map.Entry<Crowd, Integer> entry : availablePercentage.entrySet()) {
            result.put(entry.getKey(), Math.round(fullTimeScope * entry.getValue() / 100.0));
        }
        return result;
    }

    /**
     * Scales the percentages of the available crowds by (sum over all crowds) / (sum over
     * available crowds), so the absent crowds' share is spread among the rest. Example: A=50,
     * B=30, C=20 with only A and B available gives a factor of 1.25. A becomes round(62.5)=63 and
     * B becomes round(37.5)=38.
     */
    private Map<Crowd, Integer> getAvailablePercentageActivityPerCrowd(TaskDistributionStrategyContext context, List<Crowd> availableCrowds) {
        Map<Crowd, Integer> percentage = context.getPercentageActivityPerCrowd();
        long oldSumPercentage = calculateSumPercentage(percentage, new ArrayList<Crowd>(percentage.keySet()));
        long newSumPercentage = calculateSumPercentage(percentage, availableCrowds);

        // If the available crowds' percentages sum to zero the factor cannot be computed, so an
        // ArithmeticException is thrown.
        if (newSumPercentage == 0) {
            throw new ArithmeticException(String.format("Available crowds sum percentage is %d", newSumPercentage));
        }

        double factor = 1.0 * oldSumPercentage / newSumPercentage;

        Map<Crowd, Integer> result = new HashMap<Crowd, Integer>();
        for (Crowd l : availableCrowds) {
            int percent = Long.valueOf(Math.round(percentage.get(l) * factor)).intValue();
            result.put(l, percent);
        }
        return result;
    }

    private Long calculateHitFullTimeScope(List<HitEstimate> hitEstimates) {
        Long fullTimeScope = 0L;
        for (HitEstimate estimate : hitEstimates) {
            fullTimeScope += estimate.getTime();
        }
        return fullTimeScope;
    }

    private Long calculateSumTimeScope(Map<Crowd, Long> timeScopePerCrowd, List<Crowd> crowds) {
        Long fullTimeScope = 0L;
        for (Crowd l : crowds) {
            fullTimeScope += timeScopePerCrowd.get(l);
        }
        return fullTimeScope;
    }

    private Integer calculateSumPercentage(Map<Crowd, Integer> timeScopePerLicense, List<Crowd> crowds) {
        Integer sum = 0;
        for (Crowd l : crowds) {
            sum += timeScopePerLicense.get(l);
        }
        return sum;
    }

    private void logContextParameters(TaskDistributionStrategyContext context) {
        logger.debug("  Parameters: ");
        logger.debug("      Hits count: {}", context.getHits().size());
        logger.debug("      Workforce idleTime: {}", context.getWorkforce().getIdleTime());
        logger.debug("      Account time zone : {}", context.getTimeZone());
        logger.debug("      Percentage activity : {}", context.getPercentageActivityPerCrowd());
        logger.debug("      Count of Available crowds : {}", context.getAvailableCrowds().size());
        logger.trace("      Available crowds : {}", context.getAvailableCrowds());

        Map<String, Long> hitTypesTime = new HashMap<String, Long>();
        for (AwsHit hit : context.getHits()) {
            for (RunHitType hitType : hit.getRun().getHitTypes()) {
                // Only actual hit types are logged. A logged value is null when that type has no
                // average time.
                if (!hitType.isActual()) {
                    continue;
                }
                String key = hitType.getHitTypeId();
                Long value = context.getAverageAssignmentTimePerRunHitType().get(key);
                hitTypesTime.put(key, value);
            }
        }
        logger.debug("      Average assignment time per hit type : {}", hitTypesTime);
    }

    private void logDistributionResults(Map<Crowd, List<AwsHit>> result) {
        logger.debug("  Results: ");
        Map<Crowd, Integer> debugLogResult = new HashMap<Crowd, Integer>();
        Map<Crowd, List<Long>> traceLogResult = new HashMap<Crowd, List<Long>>();
        for (Map.Entry<Crowd, List<AwsHit>> entry : result.entrySet()) {
            Crowd key = entry.getKey();
            debugLogResult.put(key, entry.getValue().size());
            if (!traceLogResult.containsKey(key)) {
                traceLogResult.put(key, new ArrayList<Long>());
            }
            for (AwsHit hit : entry.getValue()) {
                traceLogResult.get(key).add(hit.getId());
            }
        }
        logger.debug("      Hit counts by license : {}", debugLogResult);
        logger.trace("      Hits by license : {}", traceLogResult);
    }

    /**
     * Pairs a hit with its estimated time, computed once before budgets are set and dealt out.
     */
    private class HitEstimate {
        private final AwsHit hit;
        private final Long time;

        private HitEstimate(AwsHit hit, Long time) {
            this.hit = hit;
            this.time = time;
        }

        public AwsHit getHit() {
            return hit;
        }

        public Long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "HitEstimate [hit=" + hit.getId() + ", time=" + time + "]";
        }

    }

    /**
     * Mutable state for one getTaskDistribution call, kept across levels and recursive passes.
     */
    private class LevelContext {

        private int level;
        private List<AwsHit> hits = new ArrayList<AwsHit>();
        private List<AwsHit> notDistributedHits = new ArrayList<AwsHit>();
        /**
         * Crowds that ran out of budget in some pass. The set is only added to, and its crowds are
         * removed from every later level.
         */
        private final Set<Crowd> fullyLoadedCrowds = new HashSet<Crowd>();
        /**
         * Total estimated time assigned to each crowd so far in this call.
         */
        private final Map<Crowd, Long> workloadPerCrowd = new HashMap<Crowd, Long>();

        public void initNextLevel() {
            level++;
            hits = notDistributedHits;
            notDistributedHits = new ArrayList<AwsHit>();
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public List<AwsHit> getHits() {
            return hits;
        }

        public void setHits(List<AwsHit> hits) {
            this.hits = hits;
        }

        public List<AwsHit> getNotDistributedHits() {
            return notDistributedHits;
        }

        public Set<Crowd> getFullyLoadedCrowds() {
            return fullyLoadedCrowds;
        }

        public Map<Crowd, Long> getWorkloadPerCrowd() {
            return workloadPerCrowd;
        }

    }
}
