/*
 * Manages assignment records that are looked up by their string assignment id, each tied to an
 * endpoint task and carrying an expiration date. saveOrUpdateTaskAssignment creates a record when
 * the id is unknown and, in both cases, resets its expiration to now plus the assignment duration
 * of the task's hit type in its run. Lookup and deletion by id go through getByAssignmentId. Bulk
 * removal of expired records and the query for hit type ids that have assignments are passed to
 * the repositories.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.EndpointTaskAssignment;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.dorsadex.model.mes.RunHitType;
import com.zallero.dorsadex.repository.task.IEndpointTaskAssignmentRepository;
import com.zallero.dorsadex.repository.task.IEndpointTaskRepository;
import com.google.common.primitives.Ints;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EndpointTaskAssignmentService
        extends BaseService<EndpointTaskAssignment, Long>
        implements IEndpointTaskAssignmentService {
    private static final Logger logger = LoggerFactory.getLogger(EndpointTaskAssignmentService.class);
    private final IEndpointTaskAssignmentRepository repository;
    private final IEndpointTaskRepository endpointTaskRepository;

    @Autowired
    public EndpointTaskAssignmentService(IEndpointTaskAssignmentRepository repository,
                                         IEndpointTaskRepository endpointTaskRepository) {
        this.repository = repository;
        this.endpointTaskRepository = endpointTaskRepository;
    }

    @Override
    protected IGenericRepository<EndpointTaskAssignment, Long> getRepository() {
        return repository;
    }

    @Override
    public EndpointTaskAssignment getByAssignmentId(String assignmentId) {
        // This matches on the assignmentId property, not the numeric key. A null result means no
        // record exists, which the callers below treat as "create a new one" or "nothing to
        // delete".
        return repository.getByProperty("assignmentId", assignmentId);
    }

    @Override
    public EndpointTaskAssignment saveOrUpdateTaskAssignment(EndpointTask task, String assignmentId) {
        EndpointTaskAssignment assignment = getByAssignmentId(assignmentId);
        // A new assignment is created; a new or existing one gets the fresh expiration and is
        // saved.
        Date expirationDate = calculateAssignmentExpirationTime(task);
        if (assignment == null) {
            assignment = new EndpointTaskAssignment(task, assignmentId);
        }
        assignment.setExpirationDate(expirationDate);
        // merge may return a different managed instance, so the result is reassigned, and that
        // instance is the one logged and returned.
        assignment = repository.merge(assignment);
        logger.debug("Updated expiration date for task assignment {} to value {}", assignment, expirationDate);
        return assignment;
    }

    @Override
    public EndpointTaskAssignment updateTaskAssignment(EndpointTaskAssignment endpointTaskAssignment) {
        repository.saveOrUpdate(endpointTaskAssignment);
        logger.debug("Updated task assignment {} with expiration date {}", endpointTaskAssignment, endpointTaskAssignment.getExpirationDate());
        return null;
    }

    @Override
    public EndpointTaskAssignment deleteAssignment(String assignmentId) {
        // The method returns the removed record, or null when the id is unknown, in which case
        // nothing is deleted.
        EndpointTaskAssignment assignment = getByAssignmentId(assignmentId);
        if (assignment != null) {
            repository.delete(assignment);
            logger.debug("Task assignment {} was removed", assignment);
        }

        return assignment;
    }

    @Override
    public int deleteExpiredAssignments() {
        // The count returned is whatever the repository reports as removed.
        return repository.deleteExpiredAssignments();
    }

    @Override
    public List<String> getHitTypeIdsWithAssignment(List<String> baseNativeTypeIdList) {
        return endpointTaskRepository.getHitTypeIdWithAssignment(baseNativeTypeIdList);
    }

    private Date calculateAssignmentExpirationTime(EndpointTask et) {
        // The hit type is found in the task's run by the task's native type id, so the task must
        // belong to a run that defines that type.
        RunHitType hitType = et.getRun().getHitTypeById(et.getNativeTypeId());
        // assignment duration is in milliseconds
        int duration = Ints.checkedCast(hitType.getAssignmentDuration() / 1000L);

        // Integer division truncates, so 1,500 ms gives 1 second, and 3,600,000 ms gives an
        // expiration one hour from now. A duration over Integer.MAX_VALUE seconds makes
        // checkedCast throw IllegalArgumentException before any date is computed.
        return DateUtils.addSeconds(new Date(), duration);
    }
}
