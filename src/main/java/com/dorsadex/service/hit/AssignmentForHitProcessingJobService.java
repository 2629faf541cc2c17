/*
 * Works through the stored assignment queue. Every queued job is loaded as a context and handed to
 * the processing service one at a time, while a distributed lock is held on that job's worker. A
 * failure on one job is logged and the loop moves on, so the remaining jobs are still attempted.
 */
package com.dorsadex.service.hit;

import com.dorsadex.service.hazelcast.DistributedLocks;
import com.dorsadex.service.hit.model.AssignmentForHitProcessingContext;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Process hit-assignments from DB queue
 */
@Service
public class AssignmentForHitProcessingJobService {
    private static final Logger logger = LoggerFactory.getLogger(AssignmentForHitProcessingServiceImpl.class);

    @Autowired
    private DistributedLocks distributedLocks;

    private final AssignmentForHitJobService assignmentForHitJobService;
    private final AssignmentForHitProcessingService hitApplicationService;

    @Autowired
    public AssignmentForHitProcessingJobService(AssignmentForHitJobService assignmentForHitJobService,
                                                AssignmentForHitProcessingService hitApplicationService) {
        this.assignmentForHitJobService = assignmentForHitJobService;
        this.hitApplicationService = hitApplicationService;
    }

    @Transactional
    public void processAssignments() {
        List<AssignmentForHitProcessingContext> hitJobs = assignmentForHitJobService.getAssignmentForHitJobs();
        hitJobs.forEach(ctx -> {
            String workerId = ctx.getAssignmentData().get("workerId");
            List<String> workerIds = Collections.singletonList(workerId);
            try {
                // The lock is per worker, so processing this assignment does not overlap with
                // other holders of the same worker's lock.
                distributedLocks.lockWorkers(workerIds);
                hitApplicationService.processAssignment(ctx);
            } catch (Exception ex) {
                // The exception is caught so that one failing job does not stop the loop; its row
                // is not removed, because removal comes only after processing returns.
                logger.error("Error during processing hitJob with id: {}", ctx.getAssignmentForHitJobId(), ex);
            } finally {
                // Unlocking in finally releases the worker even when processing throws.
                distributedLocks.unlockWorkers(workerIds);
            }
        });
    }
}
