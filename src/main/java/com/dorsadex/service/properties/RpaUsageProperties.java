/*
 * Exposes the output file path, the on/off switch and the interval in milliseconds for a usage
 * statistics job. Each value is read from configuration with no default.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RpaUsageProperties {

    @Value("${rpa.usage.statistics.output.file}")
    private String outputStatisticFile;

    @Value("${rpa.usage.statistics.enabled}")
    private boolean isEnabledStatisticJob;

    /**
     * This key sits under task.delay, not under rpa.usage like the other two.
     */
    @Value("${task.delay.rpa.usage.statistics}")
    private long statisticIntervalMillis;

    public String getOutputStatisticFile() {
        return outputStatisticFile;
    }

    public boolean isEnabledStatisticJob() {
        return this.isEnabledStatisticJob;
    }

    public long getStatisticIntervalMillis() {
        return statisticIntervalMillis;
    }
}
