/*
 * Creates the Prometheus registry as a bean and registers two distribution summaries and executor
 * metrics for the bot results pool on it. It then adds the registry to Micrometer's global
 * composite registry. Because the botResultsHandlerExecutor bean is a parameter, Spring creates
 * that executor first. The public name and tag constants let other code record to the same meter
 * names.
 */
package com.dorsadex.service.config;

import com.dorsadex.service.properties.PerformanceMetricsProperties;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration of the Prometheus meter registry and bot execution metrics
 */
@Configuration
public class MetricsConfig {

    private static final Logger logger = LoggerFactory.getLogger(MetricsConfig.class);
    /**
     * `definition-uuid` tag for metric
     */
    public static final String TAG_DEFINITION_UUID = "definition-uuid";
    /**
     * `instance-uuid` tag for metric
     */
    public static final String TAG_INSTANCE_UUID = "instance-uuid";
    /**
     * `step-uuid` tag for metric
     */
    public static final String TAG_STEP_UUID = "step-uuid";

    /**
     * `bot_execution_record_allocation` summary name
     */
    public static final String ALLOCATED_MB_SUMMARY_NAME = "bot_execution_record_allocation";
    /**
     * `bot_execution_failures_total` counter name
     */
    public static final String FAILURES_TOTAL_COUNTER_NAME = "bot_execution_failures_total";

    /**
     * Name of the delay summary set up below with percentiles and a histogram.
     */
    public static final String EXECUTION_DELAY_HISTO_NAME = "bot_execution_delay_millis";

    /**
     * Name under which the bot results executor's metrics are tagged.
     */
    public static final String BOT_RESULTS_WRITING_EXECUTOR_NAME = "bot_execution_results_writing_executor";

    @Bean
    public PrometheusMeterRegistry prometheusRegistry(
            @Qualifier("botResultsHandlerExecutor") final ThreadPoolExecutor resultHandlingExecutor,
            @Autowired final PerformanceMetricsProperties performanceProperties) {
        // The flag is only logged here; it does not change what gets registered.
        logger.info("Metrics gathering for Prometheus scrapes enabled : {}", performanceProperties.isMetricsGatheringEnabled());
        final PrometheusMeterRegistry prometheusRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        // The expected range of 1 to 200*1024 = 204800 megabytes bounds the histogram, and sla
        // adds fixed buckets taken from the properties.
        DistributionSummary
                .builder(ALLOCATED_MB_SUMMARY_NAME)
                .description("bytes allocated for execution of a bot record")
                .baseUnit("megabytes")
                .minimumExpectedValue(1L)
                .maximumExpectedValue(200*1024L)
                .sla(performanceProperties.getAllocationSlaBucketSizes())
                .register(prometheusRegistry);

        // Publishes the 0.5, 0.9 and 0.99 percentiles computed in the client, plus a percentile
        // histogram; precision 4 keeps four significant digits in the percentile approximation.
        DistributionSummary
                .builder(EXECUTION_DELAY_HISTO_NAME)
                .description("Distribution of bot record execution delays")
                .baseUnit("millis")
                .publishPercentiles(0.5, 0.9, 0.99)
                .publishPercentileHistogram()
                .percentilePrecision(4)
                .register(prometheusRegistry);

        // Binds pool size, active count, queue and completed-task meters for the executor, tagged
        // with the given name.
        ExecutorServiceMetrics
                .monitor(prometheusRegistry, resultHandlingExecutor, BOT_RESULTS_WRITING_EXECUTOR_NAME);

        // Adding the registry to Metrics.globalRegistry lets code that uses the static Metrics
        // methods record into it as well.
        Metrics.addRegistry(prometheusRegistry);
        return prometheusRegistry;
    }
}
