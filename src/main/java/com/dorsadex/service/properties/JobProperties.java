/*
 * Holds job tuning values, most with defaults: a machine run start pool of 10, a stopped-step
 * sleep of 10000, a retry back-off of 60000, a retry limit of 100, run-hit and
 * accuracy-recalculation batch sizes of 20 and 10, and inconsistent-assignment cleanup switched
 * on. The default bot source thread pool size has no fallback and must be set.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JobProperties {

    /**
     * Bound to the run start pool size property; getMachineRunsCount returns this value.
     */
    @Value("${machine.run.start.pool.size:10}")
    private int machineRunsCount;

    @Value("${step.process.stopped.sleep:10000}")
    private long sleepTime;

    /**
     * Bound to the retry back-off period, although the field and getter are named sleepInterval.
     */
    @Value("${step.retry.backoff.period:60000}")
    private int sleepInterval;

    @Value("${step.retry.limit:100}")
    private int retryLimit;

    @Value("${run.hit.batch.size:20}")
    private int runHitBatchSize;

    @Value("${accuracy.recalc.batch.size:10}")
    private int accuracyRecalcBatchSize;

    @Value("${clean.inconsistent.assignments:true}")
    private boolean cleanInconsistentAssignments;

    @Value("${bot.source.thread.pool.size.default}")
    private int defaultSourceThreadPoolSize;

    /**
     * The number of machine runs processed simultaneously.
     * @return
     */
    public int getMachineRunsCount() {
        return machineRunsCount;
    }

    /**
     * Sleep time used when a step process is stopped.
     * @return
     */
    public long getSleepTime() {
        return sleepTime;
    }

    /**
     * Back-off period between step retries.
     * @return
     */
    public int getSleepInterval() {
        return sleepInterval;
    }

    /**
     * Maximum number of step retries.
     * @return
     */
    public int getRetryLimit() {
        return retryLimit;
    }

    public int getRunHitBatchSize() {
        return runHitBatchSize;
    }

    public int getAccuracyRecalcBatchSize() {
        return accuracyRecalcBatchSize;
    }

    public boolean isCleanInconsistentAssignments() {
        return cleanInconsistentAssignments;
    }

    public int getDefaultSourceThreadPoolSize() {
        return defaultSourceThreadPoolSize;
    }

}
