/*
 * Declares persistence for EndpointTaskAssignment records keyed by Long. It covers lookup by
 * native assignment id, create-or-update from an EndpointTask, deletion and a bulk removal that
 * returns an int.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.EndpointTaskAssignment;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IEndpointTaskAssignmentService extends IBaseService<EndpointTaskAssignment, Long> {

    EndpointTaskAssignment getByAssignmentId(String nativeId);

    /**
     * Overrides the inherited getById declaration and fixes its return type to
     * EndpointTaskAssignment.
     */
    @Override
    EndpointTaskAssignment getById(Long id);

    public EndpointTaskAssignment saveOrUpdateTaskAssignment(EndpointTask endpointTask, String assignmentNativeId);

    EndpointTaskAssignment updateTaskAssignment(EndpointTaskAssignment endpointTaskAssignment);

    public EndpointTaskAssignment deleteAssignment(String assignmentId);
    
    public int deleteExpiredAssignments();

    List<String> getHitTypeIdsWithAssignment(List<String> hitTypeIds);
}
