/*
 * Keeps a private Codahale MetricRegistry for timers and histograms. After init it publishes the
 * registry over JMX and logs it through SLF4J once a minute. The hit-review lock-wait histogram is
 * registered once at startup. Queue-wait and allocation histograms are created lazily, one per
 * derived name, each with a sliding time window. When metrics gathering is enabled, allocation
 * sizes and execution failures also go to Micrometer's global registry. init must run before
 * addHitReviewTaskLockWait, because that histogram is only assigned there.
 */
package com.zallero.dorsadex.performance;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Timer;
import com.google.common.math.LongMath;
import com.dorsadex.concurrency.stripes.StripedProcessor;
import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.service.properties.PerformanceMetricsProperties;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;

import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The type Performance monitor is responsible for providing a place for memory allocation
 * and performance metrics gathering.
 *
 * @see PerformanceMetric
 */
@Component
public class PerformanceMonitor {

    @Autowired
    private PerformanceMetricsProperties performanceMetricsProperties;

    private MetricRegistry metricsRegistry = new MetricRegistry();
    private JmxReporter jmxReporter;

    /**
     * timers is a plain HashMap guarded by the synchronized getTimerFor. histos is concurrent, and
     * computeIfAbsent registers each histogram once per name.
     */
    private final Map<String, Timer> timers = new HashMap<>();
    private final Map<String, Histogram> histos = new ConcurrentHashMap<>();

    private Histogram reviewLockHisto;

    /**
     * Init metrics registry.
     */
    @PostConstruct
    public void init() {
        // Only samples from the last configured number of minutes appear in this histogram's
        // snapshots.
        reviewLockHisto = new Histogram(
                new SlidingTimeWindowReservoir(
                        performanceMetricsProperties.getHitReviewLockWaitMetricWindow(),
                        TimeUnit.MINUTES
                )
        );
        metricsRegistry.register("LockWait.HitReview", reviewLockHisto);

        jmxReporter = JmxReporter.forRegistry(metricsRegistry).build();
        jmxReporter.start();

        Slf4jReporter reporter = Slf4jReporter
                .forRegistry(metricsRegistry)
                .outputTo(LoggerFactory.getLogger(getClass()))
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
        // Every minute, the whole registry is written to this class's logger, with rates per
        // second and durations in milliseconds.
        reporter.start(1L, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void cleanup() {
        jmxReporter.stop();
    }

    public void addStripedRunnableWaitTime(StripedProcessor originalRunnable, long delay) {
        // The proxy is unwrapped to the target class, so a processor of class Foo is recorded
        // under "QueueWait.Foo".
        String taskName = AopUtils.getTargetClass(originalRunnable).getSimpleName();
        Histogram histo =
                histos.computeIfAbsent(
                        MetricRegistry.name("QueueWait", taskName),
                        this::createHisto
                );

        histo.update(delay);
    }

    public void addAllocatedBytesMetric(String name, long bytes) {
        Histogram histo = histos.computeIfAbsent(MetricRegistry.name("MemoryAllocation", name), this::createHisto);
        histo.update(bytes);

        if (performanceMetricsProperties.isMetricsGatheringEnabled()) {
            // The summary rounds megabytes up, while the histogram keeps raw bytes. Examples: 0
            // gives 0, 1 gives 1, and 1,048,577 gives 2.
            long allocationInMB = LongMath.divide(bytes, 1024 * 1024, RoundingMode.CEILING);
            Metrics.summary("bot_execution_record_allocation").record(allocationInMB);
        }
    }

    public void addHitReviewTaskLockWait(long delay) {
        reviewLockHisto.update(delay);
    }

    /**
     * Gets or creates a timer with the given name.
     */
    public synchronized Timer getTimerFor(String meterName) {
        // The stored timer is registered under the meter name plus ".timer". For example, "load"
        // becomes "load.timer".
        if (!timers.containsKey(meterName)) {
            timers.put(meterName, metricsRegistry.timer(MetricRegistry.name(meterName, "timer")));
        }

        return timers.get(meterName);
    }

    public void incrementExecutionFailureCounter(BotRecordExecutionContext context) {
        if (performanceMetricsProperties.isMetricsGatheringEnabled()) {
            // Failures are counted separately for each definition UUID of the context's run.
            Tag definitionUuidTag = Tag.of("step-uuid", context.getRunDto().getDefinitionUuid());
            Iterable<Tag> tags = Arrays.asList(definitionUuidTag);
            Metrics.counter("bot_execution_failures_total", tags).increment();
        }
    }

    /**
     * Every lazily created histogram, including the allocation histograms, uses the queue-wait
     * window length from the properties.
     */
    private Histogram createHisto(String metricName) {
        Histogram histo = new Histogram(
                new SlidingTimeWindowReservoir(
                        performanceMetricsProperties.getStripedRunnableQueueWaitMetricWindow(), TimeUnit.MINUTES)
        );
        // Codahale rejects a name that is already registered. Calling this only from
        // computeIfAbsent keeps each name to a single registration.
        metricsRegistry.register(metricName, histo);
        return histo;
    }
}
