/*
 * Provides two cache expiry settings for task assignment, one for average durations and one for
 * effort workforce data, both integers with no default.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TaskAssignmentProperties {

    /**
     * The property keys name seconds as the unit; no conversion happens here.
     */
    @Value("${task.assignment.average.duration.cache.expire.seconds}")
    private int cacheAverageDurationExpireTime;

    @Value("${task.assignment.effort.workforce.cache.expire.seconds}")
    private int cacheEffortWorkforceExpireTime;

    public int getCacheAverageDurationExpireTime() {
        return cacheAverageDurationExpireTime;
    }

    public int getCacheEffortWorkforceExpireTime() {
        return cacheEffortWorkforceExpireTime;
    }
}
