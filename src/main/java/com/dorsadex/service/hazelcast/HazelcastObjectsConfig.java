/*
 * Exposes named Hazelcast locks, maps, a queue, set, list, topic and executor as Spring beans,
 * each fetched from the one autowired cluster instance. The name string is what identifies the
 * object across the cluster, so every member asking for the same name shares the same structure.
 * Changing a string means members running the old name no longer coordinate.
 */
package com.dorsadex.service.hazelcast;

import com.dorsadex.service.machine.TaskActionEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IList;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The cluster-wide locks, maps, queues and topics that the services ask for by name.
 */
@Configuration
public class HazelcastObjectsConfig {

    /**
     * Must be available before any bean method here runs, since each one only looks up by name on
     * this instance.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Bean
    public ILock taskListModificationLock() {
        return hazelcastInstance.getLock("taskListModificationLock");
    }

    @Bean
    public ILock stripedExecutorInternalLock() {
        return hazelcastInstance.getLock("stripedExecutorInternalLock");
    }

    @Bean
    public ILock taskDistributionSandboxLock() {
        return hazelcastInstance.getLock("taskDistributionSandboxLock");
    }

    /**
     * Separate names give sandbox and production their own locks, so holding one does not block
     * the other.
     */
    @Bean
    public ILock taskDistributionProductionLock() {
        return hazelcastInstance.getLock("taskDistributionProductionLock");
    }

    @Bean
    public ILock changeHitTypeSandboxLock() {
        return hazelcastInstance.getLock("changeHitTypeSandboxLock");
    }

    @Bean
    public ILock changeHitTypeProductionLock() {
        return hazelcastInstance.getLock("changeHitTypeProductionLock");
    }

    @Bean
    public ILock hitForRenderingLock() {
        return hazelcastInstance.getLock("hitForRenderingLock");
    }

    @Bean
    public ILock distributedLocksInitLock() {
        return hazelcastInstance.getLock("distributedLocksInitLock");
    }

    @Bean
    public IMap<Object, Object> stripedTaskIds() {
        return hazelcastInstance.getMap("stripedTaskIds");
    }

    @Bean
    public IMap<Object, Object> activeStripes() {
        return hazelcastInstance.getMap("activeStripes");
    }

    @Bean
    public IMap<Object, Object> baseLocksMap() {
        return hazelcastInstance.getMap("baseLocksMap");
    }

    @Bean
    public IMap<Object, Object> activeRunLock() {
        return hazelcastInstance.getMap("activeRunLock");
    }

    /**
     * A distributed queue; an item taken from it by one member is no longer there for others.
     */
    @Bean
    public IQueue<Object> runLocksPool() {
        return hazelcastInstance.getQueue("runLocksPool");
    }

    @Bean
    public ISet<Object> freshWorkerQualifications() {
        return hazelcastInstance.getSet("freshWorkerQualifications");
    }

    @Bean
    public IList<Object> processingBotHitIds() {
        return hazelcastInstance.getList("processingBotHitIds");
    }

    /**
     * Events sent to this topic reach every listener registered on it across the cluster, typed as
     * TaskActionEvent.
     */
    @Bean
    public ITopic<TaskActionEvent> machineRunExecutionEventPublisher() {
        return hazelcastInstance.getTopic("machineRunExecutionEventPublisher");
    }

    /**
     * Tasks submitted here run on cluster members rather than only on the local one.
     */
    @Bean
    public IExecutorService hitReviewerExecutor() {
        return hazelcastInstance.getExecutorService("hitReviewerExecutor");
    }
}
