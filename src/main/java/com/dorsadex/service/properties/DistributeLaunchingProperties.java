/*
 * Holds one value, the timeout in minutes for the striped executors cache, read from a property
 * with no default.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DistributeLaunchingProperties {

    @Value("${dist.striped.executors.cache.timeout.minutes}")
    private long executorCacheTimeoutMinutes;

    public long getExecutorCacheTimeoutMinutes() {
        return executorCacheTimeoutMinutes;
    }
}
