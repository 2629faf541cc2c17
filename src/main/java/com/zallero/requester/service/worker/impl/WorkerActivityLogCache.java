/*
 * Keeps computed Intervals per worker in an in-memory Guava cache, grouped first by run UUID and
 * then by day, each stored with the lastWALId it was computed up to. Callers read a day's entry
 * with getIntervalCacheData, store or advance it with updateIntervalCache, and drop everything for
 * a worker with invalidateWorkerCache. Spring calls init after construction, and it has to run
 * before any of these methods because the cache field stays null until then.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.mturk.date.Intervals;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class WorkerActivityLogCache {

    private static final int DEFAULT_EXPIRATION_TIME_HOURS = 1;

    /**
     * The outer key is the native worker id, and the value maps run UUID to day to cached data.
     * Only outer entries expire, and inner maps are changed in place without a new put, so the
     * hour is counted from when the worker's map was first stored.
     */
    private Cache<String, Map<String, Map<Date, IntervalCacheData>>> intervalCache;

    @PostConstruct
    public void init() {
        intervalCache = CacheBuilder.newBuilder()
                .expireAfterWrite(DEFAULT_EXPIRATION_TIME_HOURS, TimeUnit.HOURS)
                .build();
    }

    /**
     * Walks the three levels and returns null as soon as the worker, run or day is missing, so
     * null simply means nothing is cached. Date keys match by exact millisecond value, so the day
     * must be passed exactly as it was when the entry was stored.
     */
    public IntervalCacheData getIntervalCacheData(String nativeWorkerId, String runUUID, Date day) {
        Map<String, Map<Date, IntervalCacheData>> runIntervalsMap = intervalCache.getIfPresent(nativeWorkerId);
        if (runIntervalsMap != null) {
            Map<Date, IntervalCacheData> dateMap = runIntervalsMap.get(runUUID);
            if (dateMap != null) {
                return dateMap.get(day);
            }
        }
        return null;
    }

    public void updateIntervalCache(String nativeWorkerId, String runUUID, Long latestWALId, Intervals intervals, Date day) {
        Map<String, Map<Date, IntervalCacheData>> runIntervalsMap = intervalCache.getIfPresent(nativeWorkerId);
        IntervalCacheData intervalCacheData = null;
        // Creates the worker's map and the run's map on first use, so later levels can always be
        // filled in.
        if (runIntervalsMap == null) {
            runIntervalsMap = new HashMap<>();
            intervalCache.put(nativeWorkerId, runIntervalsMap);
        }
        Map<Date, IntervalCacheData> dateMap = runIntervalsMap.get(runUUID);
        if (dateMap == null) {
            dateMap = new HashMap<>();
            runIntervalsMap.put(runUUID, dateMap);
        } else {
            intervalCacheData = dateMap.get(day);
        }
        // If the day already has an entry, only its lastWALId is replaced and the intervals
        // argument is not stored. A new Intervals value therefore reaches the cache only for a day
        // that has no entry yet.
        if (intervalCacheData == null) {
            intervalCacheData = new IntervalCacheData(intervals, latestWALId);
            dateMap.put(day, intervalCacheData);
        } else {
            intervalCacheData.setLastWALId(latestWALId);
        }
    }

    /**
     * Removes every run and day cached for the worker in one call.
     */
    public void invalidateWorkerCache(String nativeWorkerId) {
        intervalCache.invalidate(nativeWorkerId);
    }

    /**
     * Hold calculated {@link Intervals} and {@code lastWALId}
     */
    class IntervalCacheData {
        private Intervals intervals;
        private Long lastWALId;

        public IntervalCacheData() {
        }

        public IntervalCacheData(Intervals intervals, Long lastWALId) {
            this.intervals = intervals;
            this.lastWALId = lastWALId;
        }

        public Intervals getIntervals() {
            return intervals;
        }

        public void setIntervals(Intervals intervals) {
            this.intervals = intervals;
        }

        public Long getLastWALId() {
            return lastWALId;
        }

        public void setLastWALId(Long lastWALId) {
            this.lastWALId = lastWALId;
        }
    }
}
