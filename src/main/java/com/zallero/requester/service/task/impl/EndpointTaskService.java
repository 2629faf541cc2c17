/*
 * Holds the lookup, linking and unlinking rules between endpoint tasks and HITs, on top of the
 * generic save support in BaseService. Reads go through criteria or property queries on the task
 * repository; writes set both sides of a task–HIT link and persist each side. When a task is
 * linked to a HIT from another run, the task first moves to the HIT's run. Forced expiry and
 * forced moves mark tasks as MOVING or TO_MOVE. The two finder methods later pick those tasks up
 * again, but only in PROCESSING runs.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.crowdcontrol.retry.RetryFailedDbLock;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.EndpointTaskAssignment;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EndpointTaskDistributionStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.worker.IWorkerFeedbackService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.mes.ICrowdRepository;
import com.zallero.dorsadex.repository.task.IEndpointTaskAssignmentRepository;
import com.zallero.dorsadex.repository.task.IEndpointTaskRepository;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.google.common.collect.Maps;
import com.dorsadex.service.hit.AssignmentForHitJobService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The EndpointTaskService class contains service implementation for endpoint
 * task.
 */
@Service
@Transactional
public class EndpointTaskService extends BaseService<EndpointTask, Long> implements IEndpointTaskService {
    private static final Logger logger = LoggerFactory.getLogger(EndpointTaskService.class);
    @Autowired
    private IEndpointTaskRepository endpointTaskRepository;
    @Autowired
    private ITaskRepository taskRepository;
    @Autowired
    private IWorkerFeedbackService feedbackService;
    @Autowired
    private IEndpointTaskAssignmentRepository taskAssignmentRepository;
    @Autowired
    private ICrowdRepository crowdRepository;
    @Autowired
    private AssignmentForHitJobService assignmentForHitJobService;

    /**
     * Returns assignable tasks for the given sandbox flag whose refresh time is now or already
     * past.
     */
    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> getRefreshable(boolean sandboxInd) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance().add(
        		Expression.forName("status").eq(EndpointTaskStatusEnum.ASSIGNABLE))
        		.add(Expression.forName("sandboxInd").eq(sandboxInd))
                .add(Expression.forName("refreshTime").le(new Date()));
        return endpointTaskRepository.findAll(criteria);
    }
    

    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> getAssignable(final Long runId) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance().add(
        		Expression.forName("status").eq(EndpointTaskStatusEnum.ASSIGNABLE)).add(
                Expression.forName("run.id").eq(runId));
        return endpointTaskRepository.findAll(criteria);
    }
    
    @Override
    @Transactional(readOnly = true)
    public EndpointTask getByNativeId(String nativeId, String... eagerAttributes) {
        return endpointTaskRepository.getEager("nativeId", nativeId, eagerAttributes);
    }
    
    @Override
    @Transactional(readOnly = true)
    public EndpointTask getByNativeIdExclusive(String nativeId) {
        return endpointTaskRepository.fetchByPropertyExclusive("nativeId", nativeId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> findByNativeTypeId(String hitTypeId) {
        return endpointTaskRepository.findByProperty("nativeTypeId", hitTypeId);
    }

    /**
     * Tasks already linked to a hit are used as they are. Unlinked hits are paired, in iteration
     * order, with unlinked tasks of the run fetched from the repository. If the repository returns
     * fewer tasks than there are unlinked hits, the extra hits are left out of the map. For
     * example, with 3 unlinked hits and 2 tasks returned, only the first two hits get an entry.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<AwsHit, EndpointTask> getEndpointTasksForHits(Long runId, Collection<AwsHit> hits, int taskOffset,
            EndpointTaskStatusEnum... statuses) {
        Map<AwsHit, EndpointTask> res = Maps.newHashMapWithExpectedSize(hits.size());
        List<AwsHit> notLinkedHits = new ArrayList<AwsHit>();
        for (AwsHit hit : hits) {
            EndpointTask et = hit.getEndpointTask();
            if (et != null) {
                res.put(hit, et);
            } else {
                notLinkedHits.add(hit);
            }
        }
        if (!notLinkedHits.isEmpty()) {
            // Asks for exactly as many tasks as there are unlinked hits, skipping taskOffset rows,
            // so pairing by index lines up.
            List<EndpointTask> notLinkedTasks = endpointTaskRepository.getNotLinkedTasks(runId, notLinkedHits.size(),
                    taskOffset, statuses);
            for (int i = 0; i < notLinkedTasks.size(); ++i) {
                res.put(notLinkedHits.get(i), notLinkedTasks.get(i));
            }
        }
        return res;
    }

    /**
     * Same pairing as getEndpointTasksForHits, but keyed by hit id and filtered on the paused flag
     * instead of an offset.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, EndpointTask> getPausableEndpointTasksForHits(Long runId, Collection<AwsHit> hits, boolean paused,
            EndpointTaskStatusEnum... statuses) {
        Map<Long, EndpointTask> res = Maps.newHashMapWithExpectedSize(hits.size());
        List<AwsHit> notLinkedHits = new ArrayList<AwsHit>();
        for (AwsHit hit : hits) {
            EndpointTask et = hit.getEndpointTask();
            if (et != null) {
                res.put(hit.getId(), et);
            } else {
                notLinkedHits.add(hit);
            }
        }
        if (!notLinkedHits.isEmpty()) {
            List<EndpointTask> notLinkedTasks = endpointTaskRepository.getNotLinkedTasks(runId, notLinkedHits.size(),
                    paused, statuses);
            for (int i = 0; i < notLinkedTasks.size(); ++i) {
                res.put(notLinkedHits.get(i).getId(), notLinkedTasks.get(i));
            }
        }
        return res;
    }

    /**
     * Not read-only, because it persists new links. Calling getEndpointTasksForHits from inside
     * this class bypasses the Spring proxy, so the lookup runs in this method's writable
     * transaction.
     */
    @Override
    public List<EndpointTask> getEndpointTasksForHitsAndUpdateLink(Long runId, Collection<AwsHit> activeHits) {
        Map<AwsHit, EndpointTask> map = getEndpointTasksForHits(runId, activeHits, 0, EndpointTaskStatusEnum.LIVE_STATUSES);
        List<EndpointTask> result = new ArrayList<EndpointTask>();
        for (Map.Entry<AwsHit, EndpointTask> entry : map.entrySet()) {
            EndpointTask et = entry.getValue();
            // Only tasks that came from the unlinked pool get linked. Tasks taken from
            // hit.getEndpointTask() may still lack their own back-reference and are linked here
            // too.
            if (et.getAwsHit() == null) {
                AwsHit hit = entry.getKey();
                linkWithHit(et, hit);
            }
            result.add(et);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public EndpointTask getEndpointTaskForHit(AwsHit hit, EndpointTaskStatusEnum... statuses) {
        EndpointTask taskForHit;

        if (hit.getEndpointTask() != null) {
            taskForHit = hit.getEndpointTask();
        } else {
            // Takes the first unlinked task of the hit's run with one of the given statuses.
            taskForHit = endpointTaskRepository.getNotLinkedTasks(hit.getRun().getId(), 1, statuses).get(0);
        }
        return taskForHit;
    }

    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> getActiveByWorkforceId(Long workforceConfigId, boolean sandbox) {
        return endpointTaskRepository.getActiveByWorkforceId(workforceConfigId, sandbox);
    }

    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> findTasksToRecreate(boolean sandbox) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("distributionStatus", EndpointTaskDistributionStatusEnum.TO_MOVE);
        params.put("run.status", RunStatusEnum.PROCESSING);
        params.put("sandboxInd", sandbox);
        return endpointTaskRepository.findByProperties(params);
    }

    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> findTasksInProcessToMove(boolean sandbox) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("distributionStatus", EndpointTaskDistributionStatusEnum.MOVING);
        params.put("run.status", RunStatusEnum.PROCESSING);
        params.put("sandboxInd", sandbox);
        return endpointTaskRepository.findByProperties(params);
    }

    /**
     * A null distribution status keeps tasks that are already moving out of the page. first and
     * max page through the results.
     */
    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> findTasksToForceMove(Long runId, Long crowdId, int first, int max) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(Expression.forName("status").eq(EndpointTaskStatusEnum.ASSIGNABLE))
                .add(Expression.forName("run.id").eq(runId))
                .add(Expression.forName("crowd.id").eq(crowdId))
                .add(Expression.forName("distributionStatus").isNull());
        criteria.setFirstResult(first);
        criteria.setLimit(max);
        return endpointTaskRepository.findAll(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public List<EndpointTask> findTasksToChangeHitType(Long runId, Set<String> nativeTypeIds, Set<Long> crowdIds, int first, int max) {
        // Ordering by licenseUUID gives a fixed order, so successive first/max pages neither
        // repeat nor skip tasks.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(Expression.forName("status").in(EndpointTaskStatusEnum.ASSIGNABLE, EndpointTaskStatusEnum.REVIEWABLE))
                .add(Expression.forName("run.id").eq(runId))
                .add(Expression.forName("nativeTypeId").notIn(nativeTypeIds.toArray()))
                .add(Expression.forName("crowd.id").in(crowdIds.toArray()))
                .add(Expression.forName("distributionStatus").isNull())
                .addOrder(Expression.forName("licenseUUID"));
        criteria.setFirstResult(first);
        criteria.setLimit(max);
        return endpointTaskRepository.findAll(criteria);
    }

    /**
     * The method is synchronized on this service instance, so concurrent callers cannot link the
     * same task twice in between the check and the save. An already linked task is only logged and
     * left unchanged.
     */
    @Override
    public synchronized void linkWithHit(EndpointTask et, AwsHit hit) {
        if (et.getAwsHit() != null) {
            Long hitId = et.getAwsHit().getId();
            logger.debug("Endpoint task {} has already been linked to hit {}", et.getNativeId(), hitId);
        } else {
            // The run exchange must happen before saving, so the task is persisted under the hit's
            // run.
            exchageRunTasksIfRequired(et, hit);
            et.setAwsHit(hit);
            et = save(et);
            // Uses the entity returned by save so the hit references the persisted task.
            hit.setEndpointTask(et);
            taskRepository.saveOrUpdate(hit);
            logger.debug("Endpoint task {} was linked to hit {}", et.getNativeId(), hit.getId());
        }
    }

    /**
     * For each native id, the task is marked MOVING toward the target crowd and linked to an
     * active unlinked HIT of its own run. findTasksInProcessToMove later finds these tasks.
     */
    @Override
	@RetryFailedDbLock
	public void linkForceExpiredTasks(Collection<String> disabledTaskIds, Long crowdId) {
        Crowd distCrowd = crowdRepository.getById(crowdId);
        for (String taskId : disabledTaskIds) {
            EndpointTask et = getByNativeId(taskId);
            Long runId = et.getRun().getId();
            AwsHit hit = taskRepository.getActiveNotLinkedHitByRunId(runId);
            et.setDistributionStatus(EndpointTaskDistributionStatusEnum.MOVING);
            et.setDistributionCrowd(distCrowd);
            linkWithHit(et, hit);
        }
	}

	/**
	 * Like linkForceExpiredTasks, but marks tasks TO_MOVE, which findTasksToRecreate selects, and
	 * takes the crowd directly instead of loading it by id.
	 */
	@Override
    public void linkForceMovedTasks(Collection<String> disabledTaskIds, Crowd distCrowd) {
        for (String etId : disabledTaskIds) {
            EndpointTask et = getByNativeId(etId);
            et.setDistributionCrowd(distCrowd);
            et.setDistributionStatus(EndpointTaskDistributionStatusEnum.TO_MOVE);
            Long runId = et.getRun().getId();
            AwsHit hit = taskRepository.getActiveNotLinkedHitByRunId(runId);
            linkWithHit(et, hit);
        }
    }

	/**
	 * Unlinks only tasks whose HIT has no assignments and whose run keeps dynamic task rendering
	 * enabled. Every task passed in must already have a HIT. The result holds only the saved,
	 * unlinked tasks, so skipped tasks are not in it.
	 */
	@Override
	public synchronized Collection<EndpointTask> removeLinkWithHit(Collection<EndpointTask> tasks) {
        Collection<EndpointTask> res = new ArrayList<EndpointTask>(tasks.size());
        for (EndpointTask et : tasks) {
            if (et.getAwsHit().getAssigmentCount() == 0 && !et.getRun().getDescription().isDynamicTaskRenderingDisabled()) {
                logger.debug("Removed link between task #{} and HIT #{}", et.getNativeId(), et.getAwsHit().getId());
                et.setAwsHit(null);
                EndpointTask savedTask = save(et);
                res.add(savedTask);
            }
        }
        return res;
	}

    @Override
    public EndpointTask pauseEndpointTask(EndpointTask endpointTask) {
        endpointTask.setPaused(true);
        return save(endpointTask);
    }

    @Override
    public EndpointTask getNotLinkedTask(String hitTypeId, EndpointTaskStatusEnum...statuses) {
        return endpointTaskRepository.getNotLinkedTask(hitTypeId, statuses);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isTaskLinkRemovable(EndpointTask task) {
        // Each factor is computed separately so all of them can be logged. A link is removable
        // only when every blocking factor is absent.
        boolean dynamicRendering = endpointTaskRepository.isDynamicTaskRenderingEnabled(task.getNativeId());
        boolean hasFeedback = feedbackService.hasFeedbackForTask(task.getNativeId());
        boolean qualification = task.getRun().isQualification();
        boolean previewEnabled = task.getRun().getDescription().getWorkSpacePreviewScheme() != null;
        boolean singleAssignment = task.getMaxAssignments() == 1;
        // A HIT counts as used if it has stored assignments or any pending assignment jobs.
        boolean hasLinkedHitWithAssignment = task.getAwsHit() != null && (!task.getAwsHit().getAwsHitAssignments().isEmpty() 
        		|| assignmentForHitJobService.getCountOfJobs(task.getAwsHit().getId()).longValue() != 0L);
        boolean underDistribution = task.getDistributionStatus() != null;
        boolean res = dynamicRendering && !hasFeedback && !qualification && singleAssignment 
            && !hasLinkedHitWithAssignment && !underDistribution && !previewEnabled;

        boolean hasActiveAssignments = false;
        // The assignment query runs only when all cheaper checks have already passed.
        if (res) {
            hasActiveAssignments = hasActiveTaskAssignments(task);
            res = !hasActiveAssignments;
        }

        logger.debug("Link removable for #{}={} (dynamic:{}, single:{}, active:{}, feedback:{}, qual:{}, hit assignments:{}, distribution:{})", 
            task.getNativeId(), res, dynamicRendering, singleAssignment, hasActiveAssignments,
            hasFeedback, qualification, hasLinkedHitWithAssignment, underDistribution);
        return res;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isDynamicTaskRenderingEnabled(String endpointTaskNativeId) {
        return endpointTaskRepository.isDynamicTaskRenderingEnabled(endpointTaskNativeId);
    }

    /**
     * Runs outside any transaction. A positive expiry time is divided by 1000 and clamped to
     * 3600..31536000. For example, 1,800,000 becomes 1800 and is raised to 3600, while 7,200,000
     * becomes 7200 and is kept. Zero or negative gives 0.
     */
    @Override
    @Transactional(propagation=Propagation.NOT_SUPPORTED)
    public long getTaskExtensionIncrement(Run run) {
        long expiredTime = run.getQuestion().getExpiredTime();
        long increment;
        if (expiredTime > 0L) {
            increment = expiredTime / 1000L;
            if (increment < 3600L) {
                increment = 3600L;
            }
            if (increment > 31536000L) {
                increment = 31536000L;
            }
        } else {
            increment = 0L;
        }
        return increment;
    }

    @Override
    public void updateEndpointTaskWithCreatedAssignment(String endpointTaskNativeId, AwsHitAssignment assignment) {
        EndpointTask endpointTask = getByNativeId(endpointTaskNativeId);
        logger.debug("Added AwsHitAssignment #{} to endpoint task #{}", assignment.getId(), endpointTask);
        if (endpointTask != null) {
            endpointTask.getAwsHit().getAwsHitAssignments().add(assignment);
            save(endpointTask);
        }
    }

	@Override
	public void saveOrUpdate(Collection<EndpointTask> endpointTasks) {
		getRepository().saveOrUpdate(endpointTasks);
	}


    @Override
    protected IGenericRepository<EndpointTask, Long> getRepository() {
        return endpointTaskRepository;
    }

    /**
     * Tasks created before removable links existed count as active even with no assignment rows,
     * so their links are never removed.
     */
    private boolean hasActiveTaskAssignments(EndpointTask task) {
        List<EndpointTaskAssignment> assignments = taskAssignmentRepository.findByProperty("task", task);
        return !assignments.isEmpty() || task.isCreatedBeforeRemovableLinks();
    }

    /**
     * Runs are compared by UUID. On a mismatch, the repository moves tasks with the same native
     * type id from the task's run to the hit's run, and the task's own run reference is updated to
     * match.
     */
    private void exchageRunTasksIfRequired(EndpointTask et, AwsHit hit) {
        Run taskRun = et.getRun();
        Run hitRun = hit.getRun();
        boolean exchangeRequired = !taskRun.getUuid().equals(hitRun.getUuid());
        if (exchangeRequired) {
            endpointTaskRepository.moveTaskBetweenRuns(et.getNativeTypeId(), hitRun, taskRun);
            et.setRun(hitRun);
            logger.debug("Moved task #{} to run #{}", et.getNativeId(), hitRun.getUuid());
        }
    }

}
