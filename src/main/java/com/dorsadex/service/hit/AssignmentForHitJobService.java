package com.dorsadex.service.hit;

import com.zallero.dorsadex.model.hit.AssignmentForHitJob;
import com.dorsadex.service.hit.model.AssignmentForHitProcessingContext;

import java.util.List;

public interface AssignmentForHitJobService {

    /**
     * Creates an assignmentForHitJob from the given context and saves it to DB.
     */
    AssignmentForHitJob addAssignmentForHitJob(AssignmentForHitProcessingContext assignmentForHitProcessingContext);

    /**
     * Removes assignmentForHitJob from DB by ID
     */
    void removeAssignmentForHitJob(Long hitJobId);

    /**
     * Returns list with all assignmentJob
     */
    List<AssignmentForHitProcessingContext> getAssignmentForHitJobs();

    /**
     * Counts queued jobs whose HIT id equals the given id.
     */
    Long getCountOfJobs(Long hitId);

    /**
     * A null run id or worker id drops that filter; with both null every queued job is counted.
     */
    int getCountOfJobsByRun(Long runId, String workerId);

    /**
     * The campaign filter applies only when both campaignId and isSingleCampaign are non-null; a
     * null worker id drops the worker filter.
     */
    int getCountOfJobsByCampaign(Long campaignId, Boolean isSingleCampaign, String workerId);

    int getCountOfJobsByUseCase(Long itemId, String workerId);
}
