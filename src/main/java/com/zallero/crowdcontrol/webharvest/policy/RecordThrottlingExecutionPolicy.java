/*
 * Limits how fast each source's steps run by giving every source its own queue that callers block
 * in before executing. A source's daily task count is spread over the hours its availability
 * expression allows and reduced to a count per day, hour, minute or second. That count drives a
 * token-based DelayQueue, while a non-positive count gives a queue that never blocks. Queues sit
 * in a concurrent map keyed by source ID; execute creates them lazily and
 * updateThrottlingExecutionPolicy replaces them, stopping the old one.
 */
package com.zallero.crowdcontrol.webharvest.policy;

import com.zallero.requester.expr.AvailabilityExpressionParser;
import com.zallero.requester.expr.IAvailabilityExpressionParser;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.service.usecase.IMachineSourceService;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordThrottlingExecutionPolicy {

    private final static Logger logger = LoggerFactory.getLogger(RecordThrottlingExecutionPolicy.class);

    private final Map<Long, IThrottlingQueue> executionQueues = new ConcurrentHashMap<>();
    private final IMachineSourceService machineSourceService;

    @Autowired
    public RecordThrottlingExecutionPolicy(IMachineSourceService machineSourceService) {
        this.machineSourceService = machineSourceService;
    }

    /**
     * @return two elements, first the number of tasks allowed per time unit, second is a
     * TimeUnit (e.g: seconds, minutes, hours ...etc.); empty if tasksPerDay is not positive
     */
    private Object[] getGranularity(int tasksPerDay, int hoursPerDay) {
        if (tasksPerDay <= 0) {
            return new Object[0];
        }

        // Divides from per day down to per hour, minute and second, stopping at the first unit
        // where the rate per next smaller unit is at most 1, and truncates to int. Example: 48
        // tasks over 8 hours gives 6 per hour, then 0.1 per minute, so (6, HOURS). 10 tasks over
        // 24 hours gives 0.42 per hour, so (10, DAYS). 864000 over 24 hours reaches 10 per second,
        // so (10, SECONDS).
        double tpsPrev = tasksPerDay;
        double tpsNext = (tpsPrev / hoursPerDay);
        if (tpsNext <= 1) {
            return new Object[]{(int)tpsPrev, TimeUnit.DAYS};
        }
        tpsPrev = tpsNext;
        tpsNext = (tpsNext / 60);
        if (tpsNext <= 1) {
            return new Object[]{(int)tpsPrev, TimeUnit.HOURS};
        }
        tpsPrev = tpsNext;
        tpsNext = tpsNext / 60;
        if (tpsNext <= 1) {
            return new Object[]{(int)tpsPrev, TimeUnit.MINUTES};
        }
        return new Object[]{(int)tpsNext, TimeUnit.SECONDS};
    }

    /**
     * Does not register the queue itself. execute stores it through computeIfAbsent, which stores
     * nothing when this returns null.
     */
    public IThrottlingQueue createThrottlingQueue(Long sourceId) {
        MachineCampaignSource source = machineSourceService.getById(sourceId);
        if (source == null) {
            return null;
        }
        return createQueue(source);
    }

    public IThrottlingQueue updateThrottlingExecutionPolicy(MachineCampaignSource source) {
        // Callers looping in the stopped queue quit retrying after their current take, and new
        // callers get the new queue from the map.
        IThrottlingQueue throttledQueue = executionQueues.get(source.getId());
        if (throttledQueue != null) {
            throttledQueue.stop();
        }

        IThrottlingQueue queue = createQueue(source);
        executionQueues.put(source.getId(), queue);
        return queue;
    }

    private IThrottlingQueue createQueue(MachineCampaignSource source) {
        IAvailabilityExpressionParser parser = new AvailabilityExpressionParser();
        // A source open fewer hours gets a higher hourly rate for the same daily count.
        int hoursPerDay = parser.getAvailabilityHoursPerDay(source.getAvailability());

        Object[] granularityInfo = getGranularity(source.getTps(), hoursPerDay);

        IThrottlingQueue queue;
        // An empty result means tps was zero or negative.
        if (granularityInfo.length == 0) {
            queue = new NoThrottlingQueue();
        } else {
            TimeUnit timeUnit = (TimeUnit)granularityInfo[1];
            queue = new ThrottledQueue((Integer)granularityInfo[0], timeUnit, source.isEquallyDistributeLoad(), source.isPrioritizeEarlierRuns());
        }

        logger.info("Created throttling queue {} for source {}", queue, source.getId());
        return queue;
    }

    public void execute(Long sourceId, Long stepId, Date startDate) {
        // A null from createThrottlingQueue is not stored, so an unknown source is looked up again
        // on the next call.
        IThrottlingQueue queue = executionQueues.computeIfAbsent(sourceId, id -> createThrottlingQueue(id));
        if (queue == null) {
            logger.warn("Failed to retrieve queue for source {}", sourceId);
            return;
        }

        queue.takeAndAdd(stepId, startDate);
        logger.debug(String.format("[THROTTLING] SourceID=%s", sourceId));
    }

    /**
     * Used when a source has no positive tps, so takeAndAdd returns at once.
     */
    private static class NoThrottlingQueue implements IThrottlingQueue {

        @Override
        public void takeAndAdd(Long runId, Date startDate) {

        }

        @Override
        public void stop() {

        }
    }

    /**
     * queue can make TPS elements at a time and once the first TPS elements are consumed it will wait for the granularity
     * before allowing the following TPS elements.
     */
    private class ThrottledQueue implements IThrottlingQueue {

        static final int INITIAL_CAPACITY = 100;
        /**
         * Nanoseconds a token stays unavailable after it is put back, counted from its insert
         * time.
         */
        private final long delayOffset;

        private final boolean equallyDistributeLoad;
        private final boolean firstRunExecuteFirst;

        /**
         * Waiting steps ordered by start date, earliest at the head. It is filled only when both
         * ordering flags are set.
         */
        private final PriorityQueue<Pair<Long, Date>> priorityQueue = new PriorityQueue<>(INITIAL_CAPACITY, Comparator.comparing(Pair::getValue));
        /**
         * Holds the tokens: each run takes one and puts one back.
         */
        private final DelayQueue<DelayedElement> queue = new DelayQueue<>();
        private boolean alive = true;

        ThrottledQueue(int tps, TimeUnit timeUnit, boolean equallyDistributeLoad, boolean firstRunExecuteFirst) {
            this.equallyDistributeLoad = equallyDistributeLoad;
            this.firstRunExecuteFirst = firstRunExecuteFirst;

            logger.debug("~~~~~~ Throttle queue : {} timeUnit {} distribute {}", tps, timeUnit, equallyDistributeLoad);
            // Spread mode keeps a single token and splits one time unit by tps in the next finer
            // unit. Example: 6 per HOURS uses MINUTES, 60 / 6 = 10 minutes between runs; 7 per
            // hour truncates to 8 minutes.
            if (this.equallyDistributeLoad) {
                TimeUnit t;
                switch (timeUnit) {
                    case DAYS:
                        t = TimeUnit.HOURS;
                        break;
                    case HOURS:
                        t = TimeUnit.MINUTES;
                        break;
                    case MINUTES:
                        t = TimeUnit.SECONDS;
                        break;
                    case SECONDS:
                        t = TimeUnit.MILLISECONDS;
                        break;
                    case MILLISECONDS:
                        t = TimeUnit.MICROSECONDS;
                        break;
                    case MICROSECONDS:
                        t = TimeUnit.NANOSECONDS;
                        break;
                    default:
                        t = TimeUnit.NANOSECONDS;
                }


                long offset = t.convert(1, timeUnit) / tps;
                delayOffset = TimeUnit.NANOSECONDS.convert(offset, t);
                queue.add(new DelayedElement(0));
            } else {
                // Burst mode seeds tps tokens. Each one put back waits a full time unit, so up to
                // tps runs can share a unit.
                delayOffset = TimeUnit.NANOSECONDS.convert(1, timeUnit);
                for (int i = 0; i < tps; i++) {
                    queue.add(new DelayedElement(0));
                }
            }
            logger.debug("~~~~~~ Throttle queue : {} ", delayOffset);
        }

        @Override
        public void takeAndAdd(Long stepId, Date startDate) {
            try {
                ImmutablePair<Long, Date> immutablePair = new ImmutablePair<>(stepId, startDate);
                // With both flags set, the caller registers itself so that start-date order can be
                // enforced below.
                if (equallyDistributeLoad && firstRunExecuteFirst) {
                    synchronized (priorityQueue) {
                        priorityQueue.add(immutablePair);
                    }
                }
                while (alive) {
                    queue.take();
                    if (!equallyDistributeLoad || !firstRunExecuteFirst) {
                        break;
                    }

                    synchronized (priorityQueue) {
                        Pair<Long, Date> pair = priorityQueue.peek();
                        // Only the earliest-start step keeps the token, or any step when none is
                        // registered. Its pair is removed by equality on both step ID and date.
                        if (pair == null || pair.getKey().equals(stepId)) {
                            priorityQueue.remove(immutablePair);
                            break;
                        }
                    }
                    // A step that is not first puts the token back stamped zero rather than now
                    // and tries again, so the earlier step can claim it.
                    queue.add(new DelayedElement(0));
                }

                // The used token is stamped with the current time, so the next take waits
                // delayOffset nanoseconds; this spacing is what throttles runs.
                queue.add(new DelayedElement(System.nanoTime()));
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public synchronized void stop() {
            alive = false;
        }

        private class DelayedElement implements Delayed {

            private final long insertTime;

            private int compareByInsertionTime(DelayedElement de) {
                return Long.compare(this.insertTime, de.getInsertTime());
            }

            public DelayedElement(long insertTime) {
                this.insertTime = insertTime;
            }

            @Override
            public long getDelay(final TimeUnit unit) {
                // The remaining wait is insertTime plus delayOffset minus the current nanoTime.
                // The token can be taken once this is not positive.
                return this.insertTime + delayOffset - System.nanoTime();
            }

            @Override
            public int compareTo(final Delayed o) {
                // Orders tokens by insert time. The cast assumes the DelayQueue holds only
                // DelayedElement.
                DelayedElement de = (DelayedElement)o;
                return compareByInsertionTime(de);
            }

            public long getInsertTime() {
                return insertTime;
            }
        }
    }

}
