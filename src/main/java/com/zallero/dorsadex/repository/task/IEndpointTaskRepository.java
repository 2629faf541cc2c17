/*
 * Declares queries over endpoint tasks: tasks not linked to a hit, filtered by run, status, paused
 * flag or sandbox flag; a single such task by native type id; a workforce's active tasks; a
 * rendering flag; and a bulk move of tasks between runs.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import java.util.Collection;
import java.util.List;

public interface IEndpointTaskRepository extends IGenericRepository<EndpointTask, Long> {

    List<String> getHitTypeIdWithAssignment(List<String> nativeTypeIds);

    /**
     * The three run-based overloads differ only in whether they filter on the paused flag or skip
     * an offset, and in the implementation an empty status list yields no tasks.
     */
    List<EndpointTask> getNotLinkedTasks(Long runId, int limit, boolean paused, EndpointTaskStatusEnum... statuses);

    List<EndpointTask> getNotLinkedTasks(Long runId, int limit, int offset, EndpointTaskStatusEnum... statuses);

    List<EndpointTask> getNotLinkedTasks(Long runId, int limit, EndpointTaskStatusEnum... statuses);

    List<EndpointTask> getNotLinkedTasks(boolean sandbox, EndpointTaskStatusEnum... statuses);

    boolean isDynamicTaskRenderingEnabled(String endpointTaskNativeId);

    void moveTaskBetweenRuns(String nativeTypeId, Run fromRun, Run toRun);

    List<EndpointTask> getActiveByWorkforceId(Long workforceId, boolean sandbox);

    EndpointTask getNotLinkedTask(String nativeTypeId, EndpointTaskStatusEnum... statuses);

}
