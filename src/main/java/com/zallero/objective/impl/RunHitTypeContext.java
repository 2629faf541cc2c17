/*
 * Throttles how often each hit type is requested by keeping a per-hit-type RunHitTypeDelay in a
 * Hazelcast JCache. init must run after construction to register the cache configuration and open
 * the cache. Each filter call both decides which hit types pass and updates their stored delay.
 * When the feature flag is off, the input list is returned untouched and the cache is not read.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IRunHitTypeContext;
import com.hazelcast.cache.ICache;
import com.hazelcast.config.CacheSimpleConfig;
import com.hazelcast.core.HazelcastInstance;
import com.dorsadex.service.properties.RunHitTypeProperties;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunHitTypeContext implements IRunHitTypeContext {

    private final HazelcastInstance hzInstance;

    private final RunHitTypeProperties runHitTypeProperties;

    /**
     * Holds the RunHitTypeDelay for each hit type name. Entries drop out after the maximum delay
     * passes with no access, and the hit type is then treated as new.
     */
    private ICache hitTypeDelays;

    @Autowired
    public RunHitTypeContext(HazelcastInstance hzInstance, RunHitTypeProperties runHitTypeProperties) {
        this.hzInstance = hzInstance;
        this.runHitTypeProperties = runHitTypeProperties;
    }

    @PostConstruct
    private void init() {
        initCacheConfig(hzInstance);
        this.hitTypeDelays = hzInstance.getCacheManager().getCache("runHitTypeContextDelaysCache");
    }

    /**
     * Returns filtered {@param hitTypesForRequest} by delay time constraints for each request.
     * */
    @Override
    public List<String> getHitTypesByRequestTimestamp(List<String> hitTypesForRequest, List<String> hitTypesWithAssignment, LocalDateTime requestTimestamp) {
        // Every hit type in the input is checked and has its delay rewritten, including those
        // filtered out, and the order of the input is kept.
        if (runHitTypeProperties.getUsed()) {
            List<String> hitTypesAfterFilter = new ArrayList<>(hitTypesForRequest.size());

            for (String hitType : hitTypesForRequest) {
                boolean existAssignments = hitTypesWithAssignment.contains(hitType);
                boolean requested = needExecuteRequested(hitType, requestTimestamp, existAssignments);
                updateHitTypeDelay(hitType, requestTimestamp, requested, existAssignments);
                if (requested) {
                    hitTypesAfterFilter.add(hitType);
                }
            }

            return hitTypesAfterFilter;
        } else {
            return hitTypesForRequest;
        }
    }

    /**
     * Requested hitType is executed if any of these holds:
     *      hit assignments exist in system for specific hitType
     *      no delay is recorded for the hitType
     *      current request timestamp is not before the delayed request timestamp
     * */
    private boolean needExecuteRequested(String hitType, LocalDateTime requestTimestamp, boolean isAssignmentExit) {
        RunHitTypeDelay hitTypeDelay = (RunHitTypeDelay) hitTypeDelays.get(hitType);
        boolean requested;
        if (isAssignmentExit) {
            requested = true;
        } else if (hitTypeDelay != null) {
            requested = !requestTimestamp.isBefore(hitTypeDelay.getRequestTimestamp());
        } else {
            requested = true;
        }

        return requested;
    }

    /**
     * The updated or new delay is written back with put, because the object read from the cache is
     * a copy of the stored entry. A new entry sets the next allowed time to now plus the minimum
     * delay.
     */
    private void updateHitTypeDelay(String hitType, LocalDateTime requestTimestamp, boolean requested, boolean existAssignments) {
        RunHitTypeDelay hitTypeDelay = (RunHitTypeDelay) hitTypeDelays.get(hitType);
        if (hitTypeDelay != null) {
            hitTypeDelay.increase(requested, requestTimestamp, existAssignments);
        } else {
            hitTypeDelay = new RunHitTypeDelay(hitType, requestTimestamp, runHitTypeProperties.getMinRequestDelayMilliseconds(), runHitTypeProperties.getMaxRequestDelayMilliseconds());
        }
        hitTypeDelays.put(hitType, hitTypeDelay);
    }

    /**
     * The expiry is ACCESSED with the maximum delay, so a hit type that has not been checked for
     * that long loses its backoff state.
     */
    private void initCacheConfig(HazelcastInstance instance) {
        CacheSimpleConfig cacheConfig = new CacheSimpleConfig();
        cacheConfig.setName("runHitTypeContextDelaysCache");
        cacheConfig.setKeyType(String.class.getName());  // optional
        CacheSimpleConfig.ExpiryPolicyFactoryConfig.DurationConfig durationConfig =
                new CacheSimpleConfig.ExpiryPolicyFactoryConfig.DurationConfig(runHitTypeProperties.getMaxRequestDelayMilliseconds(), TimeUnit.MILLISECONDS);
        CacheSimpleConfig.ExpiryPolicyFactoryConfig.TimedExpiryPolicyFactoryConfig timedExpiryConfig =
                new CacheSimpleConfig.ExpiryPolicyFactoryConfig.TimedExpiryPolicyFactoryConfig(
                        CacheSimpleConfig.ExpiryPolicyFactoryConfig.TimedExpiryPolicyFactoryConfig.ExpiryPolicyType.ACCESSED, durationConfig);
        cacheConfig.setExpiryPolicyFactoryConfig(
                new CacheSimpleConfig.ExpiryPolicyFactoryConfig(timedExpiryConfig));
        instance.getConfig().addCacheConfig(cacheConfig);
    }
}
