/*
 * Serializable backoff state for one hit type, stored in a distributed cache. It records the
 * current delay and the earliest timestamp for the next request. The delay starts at the minimum,
 * doubles on each requested call without assignments up to the maximum, and resets to the minimum
 * when assignments exist.
 */
package com.zallero.objective.impl;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunHitTypeDelay implements Serializable {
    private static final transient Logger logger = LoggerFactory.getLogger(RunHitTypeDelay.class);

    private static final int EXPONENTIAL_COEFFICIENT_FOR_DELAY_CHANGES = 2;

    private String hitType;
    private long delay;
    private LocalDateTime requestTimestamp;
    private long minRequestDelayMilliseconds;
    private long maxRequestDelayMilliseconds;

    public RunHitTypeDelay(String hitType, LocalDateTime baseTimestamp, long minRequestDelayMilliseconds, long maxRequestDelayMilliseconds) {
        this.hitType = hitType;

        this.minRequestDelayMilliseconds = minRequestDelayMilliseconds;
        this.maxRequestDelayMilliseconds = maxRequestDelayMilliseconds;

        this.delay = minRequestDelayMilliseconds;
        this.requestTimestamp = baseTimestamp.plus(delay, ChronoUnit.MILLIS);
    }

    public LocalDateTime getRequestTimestamp() {
        return requestTimestamp;
    }

    /**
     * Non-requested calls change nothing. For a requested call, the next allowed time becomes
     * currentTime plus the new delay.
     */
    public void increase(boolean requested, LocalDateTime currentTime, boolean resetDelay) {
        if (requested) {
            if (resetDelay) {
                this.delay = minRequestDelayMilliseconds;
            } else {
                this.delay = calculateDelay();
            }
            this.requestTimestamp = currentTime.plus(delay, ChronoUnit.MILLIS);
        }
    }

    /**
     * With min 1000 and max 8000 the delay grows 1000, 2000, 4000, 8000, 8000. The else branch is
     * reached only when the delay already exceeds the maximum, which happens when the minimum is
     * larger than the maximum.
     */
    private long calculateDelay() {
        if (this.delay <= maxRequestDelayMilliseconds) {
            return Math.min(this.delay * EXPONENTIAL_COEFFICIENT_FOR_DELAY_CHANGES, maxRequestDelayMilliseconds);
        } else {
            logger.warn("For call hitType '{}' status used maximal delay time '{}' ms.", hitType, maxRequestDelayMilliseconds);
            return maxRequestDelayMilliseconds;
        }
    }
}
