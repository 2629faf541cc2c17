/*
 * Links the assignment queue to the hit application service. Incoming assignment and parameter
 * data are wrapped in a context and stored as a job. Later, a stored context is handed to the
 * application service and its job row is deleted.
 */
package com.dorsadex.service.hit;

import com.zallero.objective.IHitApplicationService;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.dorsadex.service.hit.model.AssignmentForHitProcessingContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AssignmentForHitProcessingServiceImpl implements AssignmentForHitProcessingService {
    private static final Logger logger = LoggerFactory.getLogger(AssignmentForHitProcessingServiceImpl.class);

    private final AssignmentForHitJobService assignmentForHitJobService;
    private final IHitApplicationService hitApplicationService;

    @Autowired
    public AssignmentForHitProcessingServiceImpl(AssignmentForHitJobService assignmentForHitJobService,
                                                 IHitApplicationService hitApplicationService) {
        this.assignmentForHitJobService = assignmentForHitJobService;
        this.hitApplicationService = hitApplicationService;
    }

    @Transactional
    @Override
    public void addAssignmentToProcessQueue(Map<String, String> assignmentData,
                                            Map<String, Collection<String>> paramData) {

        // No job id is set on this context; the id exists only once the job is stored, and it is
        // read back by getAssignmentForHitJobs.
        assignmentForHitJobService.addAssignmentForHitJob(AssignmentForHitProcessingContext.newBuilder()
                .assignmentData(assignmentData)
                .paramData(paramData)
                .build());

    }

    /**
     * Runs in its own new transaction, so each job commits or rolls back apart from the caller's
     * loop transaction; the call is also tagged with a performance metric name.
     */
    @PerformanceMetric("AssignmentForHitProcessingService.processAssignment")
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void processAssignment(AssignmentForHitProcessingContext ctx) {
        Map<String, String> assignmentData = ctx.getAssignmentData();
        // The context's two maps are passed on as they are, together with a fresh empty map and
        // FALSE as the remaining arguments.
        hitApplicationService.processAssignment(assignmentData, ctx.getParamData(), new HashMap<>(), Boolean.FALSE);
        logger.info("Assignment was created for assignmentId: {}", assignmentData.get("assignmentId"));
        // Removal comes last: if processing throws, the row is never deleted and stays queued for
        // a later run.
        assignmentForHitJobService.removeAssignmentForHitJob(ctx.getAssignmentForHitJobId());
    }
}
