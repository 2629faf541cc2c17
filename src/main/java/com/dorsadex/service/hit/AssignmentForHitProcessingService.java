/*
 * Declares the two queue steps: storing raw assignment and parameter data as a job, then
 * processing one stored context.
 */
package com.dorsadex.service.hit;

import com.dorsadex.service.hit.model.AssignmentForHitProcessingContext;

import java.util.Collection;
import java.util.Map;

public interface AssignmentForHitProcessingService {

    void addAssignmentToProcessQueue(Map<String, String> assignmentData,
                                     Map<String, Collection<String>> paramData);

    void processAssignment(AssignmentForHitProcessingContext assignmentForHitProcessingContext);
}
