/*
 * Declares the contract for EndpointTask records keyed by Long. It covers lookups by native id,
 * workforce, team and linked AwsHit, and selecting tasks to refresh, recreate, move or change hit
 * type. It also maintains the link between a task and a hit. Several queries take a boolean
 * limited flag or prefetch and maxResults ints. Status filters are passed as
 * EndpointTaskStatusEnum varargs, which a caller may leave empty.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.service.IBaseService;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IEndpointTaskService extends IBaseService<EndpointTask, Long> {

    /**
     * nativeTypeIds is varargs, so callers may pass none; getByNativeIdExclusive takes no type
     * argument at all.
     */
    EndpointTask getByNativeId(String nativeId, String... nativeTypeIds);

    EndpointTask getByNativeIdExclusive(String nativeId);

    List<EndpointTask> getRefreshable(boolean limited);

    List<EndpointTask> getAssignable(Long teamId);

    List<EndpointTask> findByNativeTypeId(String nativeId);

    List<EndpointTask> getActiveByWorkforceId(Long id, boolean shouldRetract);

    /**
     * The result is keyed by AwsHit, whereas getPausableEndpointTasksForHits keys by Long and
     * getEndpointTasksForHitsAndUpdateLink returns a plain list.
     */
    Map<AwsHit, EndpointTask> getEndpointTasksForHits(Long workforceId, Collection<AwsHit> awsHits, int year, EndpointTaskStatusEnum... statuses);

    public Map<Long, EndpointTask> getPausableEndpointTasksForHits(Long workforceId, Collection<AwsHit> awsHits, boolean limited, EndpointTaskStatusEnum... statuses);

    public List<EndpointTask> getEndpointTasksForHitsAndUpdateLink(Long workforceId, Collection<AwsHit> awsHits);

    public EndpointTask getEndpointTaskForHit(AwsHit awsHit, EndpointTaskStatusEnum... statuses);

    public List<EndpointTask> findTasksToRecreate(boolean limited);

    List<EndpointTask> findTasksInProcessToMove(boolean limited);

    List<EndpointTask> findTasksToForceMove(Long fromWorkforceId, Long toWorkforceId, int prefetch, int maxResults);

    List<EndpointTask> findTasksToChangeHitType(Long workforceId, Set<String> oldHitTypeNativeIds, Set<Long> newHitTypeNativeIds, int prefetch, int maxResults);

    void linkWithHit(EndpointTask endpointTask, AwsHit awsHit);

    void linkForceExpiredTasks(Collection<String> taskIds, Long runId);

    void linkForceMovedTasks(Collection<String> taskIds, Crowd crowd);

    /**
     * Returns a Collection of EndpointTask rather than void, so callers get tasks back from the
     * unlink call.
     */
    Collection<EndpointTask> removeLinkWithHit(Collection<EndpointTask> endpointTasks);

    EndpointTask pauseEndpointTask(EndpointTask task);

    public EndpointTask getNotLinkedTask(String nativeId, EndpointTaskStatusEnum... statuses);

    public boolean isTaskLinkRemovable(EndpointTask task);

    public boolean isDynamicTaskRenderingEnabled(String workforceId);

    public long getTaskExtensionIncrement(Run run);

    public void updateEndpointTaskWithCreatedAssignment(String hitTypeId, AwsHitAssignment createdAssignment);

    void saveOrUpdate(Collection<EndpointTask> endpointTasksToUpdate);
}
