package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the cluster structures the service keeps in Hazelcast.
 */
@Component
public class HazelcastProperties {

    /**
     * How many run lock names the pool is filled with at start; runs locked at the same time
     * each hold one.
     */
    @Value("${hazelcast.run.locks.pool.size:100}")
    private int runLocksPoolSize;

    /**
     * 100 when the property is unset; a value that is not an integer fails binding at startup.
     */
    public int getRunLocksPoolSize() {
        return runLocksPoolSize;
    }
}
