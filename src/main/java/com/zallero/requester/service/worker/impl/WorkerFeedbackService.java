/*
 * Stores and lists worker feedback and returns feedback lists with message senders loaded and
 * display names taken from the matching Worker records. Counts and listings of unread feedback are
 * passed straight to the repository. getWorkerHitByHitType finds the AwsHit a worker is linked to
 * for a hit type. It first narrows the hit type's endpoint tasks to those the worker has an
 * assignment on. It then looks, in order, at runs with active statuses, then completed runs, then
 * deleted or deleting runs, resolving each task's run through its own hit or its campaign.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.worker.IWorkerFeedbackService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerFeedback;
import com.zallero.worker.model.WorkerMessage;
import com.zallero.dorsadex.repository.worker.IWorkerFeedbackRepository;
import com.zallero.dorsadex.repository.worker.impl.WorkerFeedbackDTO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WorkerFeedbackService extends BaseService<WorkerFeedback, Long> implements IWorkerFeedbackService {
    private static final Logger logger = LoggerFactory.getLogger(WorkerFeedbackService.class);

    @Autowired
    private IWorkerFeedbackRepository repository;

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private IEndpointTaskService endpointTaskService;


    @Override
    public WorkerFeedback save(WorkerFeedback workerFeedback) {
        // Rejects null here so the caller gets a clear message instead of a failure deeper in the
        // base save.
        if (workerFeedback == null) {
            throw new IllegalArgumentException("workerFeedback should not be null");
        }
        return super.save(workerFeedback);
    }

    @Override
    public void hasReadBy(Long userId, Long feedbackId) {
        repository.hasReadBy(userId, feedbackId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkerFeedback> getItems(SimpleCriteriaBuilder criteria) {
        // Each message sender is initialized while the read-only transaction is still open, so
        // callers can read senders after the transaction ends.
        List<WorkerFeedback> result = super.getItems(criteria);
        for (WorkerFeedback workerFeedback : result) {
            for (WorkerMessage workerMessage : workerFeedback.getWorkerMessages()) {
                Hibernate.initialize(workerMessage.getSender());
            }
        }
        initDisplayName(result);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Integer> countUnreadUserFeedbackForRuns(Long userId, String... runUUIDs) {
        return repository.countUnreadFeedbackForRuns(userId, runUUIDs);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkerFeedbackDTO> getTasksWithFeedBackMessages(SimpleCriteriaBuilder criteria) {
        return repository.getTasksWithFeedBackMessages(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkerFeedbackDTO> getTasksWithUnreadFeedBackMessages(SimpleCriteriaBuilder criteria, Long userId) {
        return repository.getTasksWithUnreadFeedBackMessages(criteria, userId);
    }

    @Override
    protected IGenericRepository<WorkerFeedback, Long> getRepository() {
        return repository;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasFeedbackForTask(String nativeTaskId) {
        // A task counts as having feedback when at least one feedback row carries its native id.
        Long count = repository.countByProperty("endpointTaskNativeId", nativeTaskId);
        return count > 0L;
    }

    @Override
    public List<WorkerFeedback> getFeedbackList(String runUUID) {
        return repository.findByProperty("runUUID", runUUID);
    }

    /**
     * Looks up all workers in one query and copies their display names onto the feedback. Feedback
     * with a blank worker id, or with no matching Worker, is given a null display name.
     */
    private void initDisplayName(List<WorkerFeedback> feedbacks) {
        List<String> nativeIds = createNativeIdsList(feedbacks);
        List<Worker> workers = workerService.getByNativeIds(nativeIds);
        Map<String, String> nwiToDisplayName = createDisplayNameMap(workers);

        for (WorkerFeedback feedback : feedbacks) {
            String nwi = feedback.getNativeWorkerId();
            feedback.setDisplayName(nwiToDisplayName.get(nwi));
        }
    }

    private List<String> createNativeIdsList(List<WorkerFeedback> feedbacks) {
        List<String> nativeIds = Lists.newArrayListWithExpectedSize(feedbacks.size());
        for (WorkerFeedback feedback : feedbacks) {
            String nativeId = feedback.getNativeWorkerId();
            if (StringUtils.isNotBlank(nativeId)) {
                nativeIds.add(nativeId);
            }
        }
        return nativeIds;
    }

    /**
     * If two workers share a native id, the one that comes later in the list sets the map entry.
     */
    private Map<String, String> createDisplayNameMap(List<Worker> workers) {
        Map<String, String> nwiToDisplayName = Maps.newHashMapWithExpectedSize(workers.size());
        for (Worker worker : workers) {
            nwiToDisplayName.put(worker.getNativeWorkerId(), worker.getDisplayName());
        }
        return nwiToDisplayName;
    }


    /* Detects the hit of the given hit type, preferring the worker's own tasks.
     * Hits of deleted or deleting runs are looked up last.
     */
    @Override
    @Transactional
    public AwsHit getWorkerHitByHitType(String workerId, String hitTypeId) {
        // A blank worker id or hit type id returns null at once, without querying endpoint tasks.
        if (StringUtils.isBlank(workerId) || StringUtils.isBlank(hitTypeId)) {
            return null;
        }
        List<EndpointTask> endpointTasks = endpointTaskService.findByNativeTypeId(hitTypeId);
        List<EndpointTask> workerTasks = getWorkerEndpointTasks(endpointTasks, workerId);

        // look for hits of active runs at first:
        RunStatusEnum[] activeStatuses = RunStatusEnum.ACTIVE_STATUSES.toArray(new RunStatusEnum[]{});
        // When the worker has assignments on tasks of this hit type, only those tasks are
        // searched, and the full task list is never used as a fallback. The isEmpty checks below
        // search all tasks of the hit type only when the worker has none.
        if (CollectionUtils.isNotEmpty(workerTasks)) {
            AwsHit hit = getLatestLinkedHit(workerTasks, activeStatuses);
            if (hit != null) {
                return hit;
            }
            hit = getLatestLinkedHit(workerTasks, RunStatusEnum.COMPLETED);
            if (hit != null) {
                return hit;
            }
        }

        if (CollectionUtils.isEmpty(workerTasks)) {
            AwsHit hit = getLatestLinkedHit(endpointTasks, activeStatuses);
            if (hit != null) {
                return hit;
            }
            hit = getLatestLinkedHit(endpointTasks, RunStatusEnum.COMPLETED);
            if (hit != null) {
                return hit;
            }
        }

        // search for deleting or deleted hits
        if (CollectionUtils.isNotEmpty(workerTasks)) {
            AwsHit hit = getLatestLinkedHit(workerTasks, RunStatusEnum.DELETED, RunStatusEnum.DELETING);
            if (hit != null) {
                return hit;
            }
        }

        // Last resort when the worker has no tasks of this hit type: search deleted or deleting
        // runs across all tasks.
        if (CollectionUtils.isEmpty(workerTasks)) {
            AwsHit hit = getLatestLinkedHit(endpointTasks, RunStatusEnum.DELETED, RunStatusEnum.DELETING);
            if (hit != null) {
                return hit;
            }
        }


        // Reached when no task, at any status tier, resolves to a run that has a hit linked to an
        // endpoint task.
        logger.error("No hit was found hitTypeId = {} and workerId = {}.", hitTypeId, workerId);
        return null;
    }

    /**
     * Goes through the tasks in the order given and returns from the first task whose resolved run
     * has a hit linked to an endpoint task. Hits are sorted by ascending creation time, so the
     * earliest-created linked hit of that run wins. A run with no hits, or with no linked hit,
     * moves the search on to the next task.
     */
    private AwsHit getLatestLinkedHit(List<EndpointTask>tasks, RunStatusEnum... statuses) {
        for (EndpointTask task : tasks) {
            Run lastRun = getLastRun(task, statuses);
            if (lastRun != null) {
                Set<AwsHit> runHits = lastRun.getAwsHits();
                if (CollectionUtils.isNotEmpty(runHits)) {
                    List<AwsHit> sortedHits = new ArrayList<AwsHit>(runHits);
                    Collections.sort(sortedHits, getHitCreationDateComparator());
                    for (AwsHit awsHit : sortedHits) {
                        if (awsHit.getEndpointTask() != null) {
                            return awsHit;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The run of the task's own hit wins whenever its status is in the list, even if a later run
     * in the same campaign also matches. Otherwise the campaign's matching run with the latest
     * start date is picked. For example, with the own run DELETED and campaign runs COMPLETED
     * started on day 1 and day 5, a COMPLETED search gives the day-5 run. A task without a hit
     * gives null.
     */
    private Run getLastRun(EndpointTask task, RunStatusEnum... statuses) {
        logger.debug("Getting last run with statuses #{} for endpointTaskId #{}", statuses, task.getNativeId());
        Run result = null;
        AwsHit hit = task.getAwsHit();
        if (hit != null) {
            Run run = hit.getRun();
            if (ArrayUtils.contains(statuses, run.getStatus())) {
                result = run;
            } else {
                Set<Run> runs = run.getCampaign().getRuns();
                Collection<Run> runsWithStatuses = getRunsWithStatuses(runs, statuses);
                if (!runsWithStatuses.isEmpty()) {
                    result = Collections.max(runsWithStatuses, getRunComparator());
                }
            }
        }
        logger.debug("Last run is #{}", result);
        return result;
    }

    /**
     * Keeps a task when any assignment on its hit has exactly this worker native id. The loop
     * breaks after the first match, so each task is added at most once.
     */
    private List<EndpointTask> getWorkerEndpointTasks(List<EndpointTask> endpointTasks, String workerId) {
        List<EndpointTask> result = new ArrayList<>();
        for (EndpointTask endpointTask : endpointTasks) {
            AwsHit awsHit = endpointTask.getAwsHit();
            if (awsHit != null) {
                Collection<AwsHitAssignment> assignments = awsHit.getAwsHitAssignments();
                for (AwsHitAssignment assignment : assignments) {
                    if (assignment != null && assignment.getWorkerNativeId() != null && assignment.getWorkerNativeId().equals(workerId)) {
                        result.add(endpointTask);
                        break;
                    }
                }
            }
        }
        return result;
    }


    private Collection<Run> getRunsWithStatuses(Set<Run> runs, RunStatusEnum... statuses) {
        List<Run> resultRuns = new ArrayList<>();
        for (Run run : runs) {
            if (ArrayUtils.contains(statuses, run.getStatus())) {
                resultRuns.add(run);
            }
        }
        return resultRuns;
    }

    private Comparator<Run> getRunComparator() {
        return new Comparator<Run>() {
            @Override
            public int compare(Run r1, Run r2) {
                return r1.getStartDate().compareTo(r2.getStartDate());
            }
        };
    }

    /**
     * Orders hits by ascending creation time, which is why getLatestLinkedHit looks at older hits
     * first.
     */
    public Comparator<AwsHit> getHitCreationDateComparator() {
        return new Comparator<AwsHit>() {
            @Override
            public int compare(AwsHit hit1, AwsHit hit2) {
                return hit1.getCreationTime().compareTo(hit2.getCreationTime());
            }
        };
    }

}
