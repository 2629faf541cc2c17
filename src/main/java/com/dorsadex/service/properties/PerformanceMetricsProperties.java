/*
 * Supplies metrics settings: report switches, sliding-window lengths in minutes, a gathering
 * switch, and allocation bucket sizes. The bucket sizes are kept as one comma-separated string and
 * parsed only when requested.
 */
package com.dorsadex.service.properties;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PerformanceMetricsProperties {

    @Value("${striped.runnable.queue.wait.report}")
    private boolean stripedRunnableQueueWaitReport;

    @Value("${striped.runnable.queue.wait.sliding.window.interval.minutes}")
    private long stripedRunnableQueueWaitMetricWindow;

    @Value("${hit.review.lock.wait.sliding.window.interval.minutes}")
    private long hitReviewLockWaitMetricWindow;

    @Value("${thread.allocated.bytes.report}")
    private boolean threadAllocatedBytesReport;

    @Value("${monitoring.bot.execution.allocation.sla.bucket.size.megabytes}")
    private String allocationSlaBucketSizes;

    @Value("${monitoring.metrics.gathering.enabled}")
    private boolean metricsGatheringEnabled;

    public boolean isStripedRunnableQueueWaitReport() {
        return stripedRunnableQueueWaitReport;
    }

    public long getStripedRunnableQueueWaitMetricWindow() {
        return stripedRunnableQueueWaitMetricWindow;
    }

    public long getHitReviewLockWaitMetricWindow() {
        return hitReviewLockWaitMetricWindow;
    }

    public boolean isThreadAllocatedBytesReport() {
        return threadAllocatedBytesReport;
    }

    /**
     * Parses the string again on every call and returns a fresh array in the written order, with
     * no sorting. For example, "64,128,512" gives {64, 128, 512}. Pieces are not trimmed, so "64,
     * 128" throws NumberFormatException, and so does an empty value.
     */
    public long[] getAllocationSlaBucketSizes() {
        return Stream.of(allocationSlaBucketSizes.split(","))
                .map(Long::valueOf)
                .mapToLong(Long::longValue)
                .toArray();
    }

    public boolean isMetricsGatheringEnabled() {
        return metricsGatheringEnabled;
    }
}
