/*
 * HQL queries and bulk updates over endpoint tasks on the generic repository's session. Most
 * lookups target tasks with no linked hit in the given statuses, sorted by ascending id for a
 * stable order. The three run-based overloads pass through one private builder that adds the
 * paused filter only when a value is given and pages by offset and limit. Empty status or id input
 * gives an empty list or null without a query.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IEndpointTaskRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class EndpointTaskRepository extends GenericRepository<EndpointTask, Long> implements IEndpointTaskRepository {

    @Override
    public List<String> getHitTypeIdWithAssignment(List<String> nativeTypeIds) {
        if (nativeTypeIds == null || nativeTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Each native type id with at least one assignment appears once because of distinct, so
        // input A and B with assignments only on B gives just B.
        return getSession().createQuery("select distinct et.nativeTypeId from EndpointTaskAssignment a join a.task et"
                + " where et.nativeTypeId in (:typeIds)", String.class)
                .setParameterList("typeIds", nativeTypeIds)
                .list();
    }

    @Override
    public List<EndpointTask> getNotLinkedTasks(Long runId, int limit, boolean paused,
            EndpointTaskStatusEnum... statuses) {
        // The paused flag is boxed so that null can mean no filter; this overload always filters
        // on it and starts at the first row.
        return notLinked(runId, Boolean.valueOf(paused), 0, limit, statuses);
    }

    @Override
    public List<EndpointTask> getNotLinkedTasks(Long runId, int limit, int offset, EndpointTaskStatusEnum... statuses) {
        // A null paused value drops that filter, so paused and unpaused tasks are both returned.
        return notLinked(runId, null, offset, limit, statuses);
    }

    @Override
    public List<EndpointTask> getNotLinkedTasks(Long runId, int limit, EndpointTaskStatusEnum... statuses) {
        return notLinked(runId, null, 0, limit, statuses);
    }

    private List<EndpointTask> notLinked(Long runId, Boolean paused, int offset, int limit,
            EndpointTaskStatusEnum... statuses) {
        // No statuses or a limit of zero or less returns an empty list before any query is built.
        if (statuses == null || statuses.length == 0 || limit <= 0) {
            return new ArrayList<>();
        }
        Query<EndpointTask> query = getSession().createQuery("from EndpointTask et where et.run.id = :runId"
                + " and et.awsHit is null and et.status in (:statuses)"
                + (paused == null ? "" : " and et.paused = :paused") + " order by et.id", EndpointTask.class)
                .setParameter("runId", runId)
                .setParameterList("statuses", Arrays.asList(statuses));
        // The paused parameter is bound only under the same null check that added its clause,
        // because binding a parameter the query does not contain throws.
        if (paused != null) {
            query.setParameter("paused", paused);
        }
        // A negative offset is clamped to 0, so offset -5 with limit 20 reads rows 0 to 19 of the
        // ordered result.
        return query.setFirstResult(Math.max(0, offset)).setMaxResults(limit).list();
    }

    @Override
    public List<EndpointTask> getNotLinkedTasks(boolean sandbox, EndpointTaskStatusEnum... statuses) {
        // Unlike the run-based forms, this lookup has no limit and returns every unlinked task
        // with that sandbox flag and one of the statuses.
        if (statuses == null || statuses.length == 0) {
            return new ArrayList<>();
        }
        return getSession().createQuery("from EndpointTask et where et.sandboxInd = :sandbox and et.awsHit is null"
                + " and et.status in (:statuses) order by et.id", EndpointTask.class)
                .setParameter("sandbox", sandbox)
                .setParameterList("statuses", Arrays.asList(statuses))
                .list();
    }

    /**
     * A task renders whichever hit is linked to it when it is shown, unless it was created before
     * hit links became removable.
     */
    @Override
    public boolean isDynamicTaskRenderingEnabled(String endpointTaskNativeId) {
        List<Boolean> flags = getSession().createQuery("select et.createdBeforeRemovableLinks from EndpointTask et"
                + " where et.nativeId = :nativeId order by et.id desc", Boolean.class)
                .setParameter("nativeId", endpointTaskNativeId)
                .setMaxResults(1)
                .list();
        // Returns true only if a task exists and its flag is not TRUE, so an unknown native id
        // gives false and a null flag counts as enabled; only the task with the highest id is
        // checked.
        return !flags.isEmpty() && !Boolean.TRUE.equals(flags.get(0));
    }

    @Override
    public void moveTaskBetweenRuns(String nativeTypeId, Run fromRun, Run toRun) {
        // This bulk update runs in the database, so tasks already held in the session keep their
        // old run until reloaded; only tasks of that type id that are currently in fromRun move.
        getSession().createQuery("update EndpointTask et set et.run = :toRun"
                + " where et.nativeTypeId = :typeId and et.run = :fromRun")
                .setParameter("toRun", toRun)
                .setParameter("fromRun", fromRun)
                .setParameter("typeId", nativeTypeId)
                .executeUpdate();
    }

    @Override
    public List<EndpointTask> getActiveByWorkforceId(Long workforceId, boolean sandbox) {
        // The workforce is reached through the run's description, and only tasks with one of the
        // LIVE_STATUSES and the given sandbox flag are returned.
        return getSession().createQuery("select et from EndpointTask et join et.run r join r.description d"
                + " where d.workforce.id = :workforceId and et.sandboxInd = :sandbox and et.status in (:live)"
                + " order by et.id", EndpointTask.class)
                .setParameter("workforceId", workforceId)
                .setParameter("sandbox", sandbox)
                .setParameterList("live", Arrays.asList(EndpointTaskStatusEnum.LIVE_STATUSES))
                .list();
    }

    @Override
    public EndpointTask getNotLinkedTask(String nativeTypeId, EndpointTaskStatusEnum... statuses) {
        if (statuses == null || statuses.length == 0) {
            return null;
        }
        // Among several unlinked tasks with this type id, the one with the lowest id is returned,
        // or null if there are none.
        List<EndpointTask> tasks = getSession().createQuery("from EndpointTask et where et.nativeTypeId = :typeId"
                + " and et.awsHit is null and et.status in (:statuses) order by et.id", EndpointTask.class)
                .setParameter("typeId", nativeTypeId)
                .setParameterList("statuses", Arrays.asList(statuses))
                .setMaxResults(1)
                .list();
        return tasks.isEmpty() ? null : tasks.get(0);
    }
}
