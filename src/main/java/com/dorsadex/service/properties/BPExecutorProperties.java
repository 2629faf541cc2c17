/*
 * Supplies the pool sizes for step transitions, assignment retrieval and reviewable-hit
 * processing, plus a task availability delay. Each has a default when its property is absent. The
 * explicit bean name bpExecutorProperties lets other beans refer to it by that name.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("bpExecutorProperties")
public class BPExecutorProperties {

    @Value("${bp.step.transition.pool.size:3}")
    private int bpStepTransitionPoolSize;

    @Value("${assignment.retriever.pool.size:4}")
    private int assignmentRetrieverPoolSize;

    @Value("${reviewable.hit.processor.pool.size:4}")
    private int reviewableHitProcessorPoolSize;

    @Value("${task.availability.delay:60}")
    private int taskAvailabilityDelay;

    public int getBpStepTransitionPoolSize() {
        return bpStepTransitionPoolSize;
    }

    public int getAssignmentRetrieverPoolSize() {
        return assignmentRetrieverPoolSize;
    }

    public int getReviewableHitProcessorPoolSize() {
        return reviewableHitProcessorPoolSize;
    }

    public int getTaskAvailabilityDelay() {
        return taskAvailabilityDelay;
    }
}
