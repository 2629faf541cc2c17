/*
 * Links reviewable endpoint tasks that have no HIT yet to submitted HITs of the same run. Tasks
 * are grouped by run id, and tasks of runs in a pause or resume status or with no run are skipped.
 * Within a run, tasks and HITs are both ordered by expiration date and paired in that order. A
 * linked HIT becomes REVIEWABLE unless the task needs its expiration date adjusted. Tasks left
 * over once the HITs run out are set to ERROR.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.task.IReviewableHitMarkingService;
import com.zallero.requester.service.task.ITaskExpirationDateAdjustmentService;
import com.zallero.dorsadex.repository.task.IEndpointTaskRepository;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReviewableHitMarkingService implements IReviewableHitMarkingService {

    private static final Logger logger = LoggerFactory.getLogger(ReviewableHitMarkingService.class);

    @Autowired
    private IEndpointTaskRepository endpointTaskRepository;

    @Autowired
    private ITaskRepository taskRepository;

    @Autowired
    private ITaskExpirationDateAdjustmentService expirationDateAdjustmentService;

    @Override
    public int updateNotLinkedHits(boolean sandbox) {
        // Only tasks in REVIEWABLE status are fetched, and the returned count includes tasks that
        // are later skipped because of their run's status or a missing run.
        List<EndpointTask> reviewableEndpointTasks = endpointTaskRepository.getNotLinkedTasks(sandbox,
                new EndpointTaskStatusEnum[]{EndpointTaskStatusEnum.REVIEWABLE});
        int taskCount = reviewableEndpointTasks.size();
        if (taskCount > 0) {
            logger.debug("Retrieved {} not linked reviewable tasks for linking", taskCount);
        }
        Multimap<Long, EndpointTask> taskIndex = indexByRunId(reviewableEndpointTasks);
        for (Long runId : taskIndex.keySet()) {
            Collection<EndpointTask> runTasks = taskIndex.get(runId);
            List<EndpointTask> sortedTasks = sortEndpointTasksByExpirationDate(runTasks);
            // The run's task count is passed to the HIT query along with the SUBMITTED status.
            List<AwsHit> hits = taskRepository.getNotLinkedByStatuses(runId, runTasks.size(),
                new AwsHitProcessingStatusEnum[]{AwsHitProcessingStatusEnum.SUBMITTED});
            linkTaskToAvailableHits(sortedTasks, hits);
            // The first hits.size() sorted tasks were just linked, so only the later-expiring
            // tasks remain. With 5 tasks and 3 HITs, tasks 4 and 5 become ERROR.
            Iterable<EndpointTask> tasksWithoutHit = Iterables.skip(sortedTasks, hits.size());
            for (EndpointTask task : tasksWithoutHit) {
                logger.error("Cannot find hit for Endpoint task {}. Update status to ERROR.", task);
                task.setStatus(EndpointTaskStatusEnum.ERROR);
                endpointTaskRepository.merge(task);
            }
        }
        return taskCount;
    }

    private void linkTaskToAvailableHits(List<EndpointTask> sortedTasks, List<AwsHit> hits) {
        List<AwsHit> sortedHits = sortHitsByExpirationDate(hits);
        Iterator<EndpointTask> taskIterator = sortedTasks.iterator();
        for (AwsHit hit : sortedHits) {
            // Pairing assumes there are no more HITs than tasks, since each HIT takes the next
            // task from the iterator.
            EndpointTask task = taskIterator.next();
            task.setAwsHit(hit);
            hit.setEndpointTask(task);
            // Status marking happens before both entities are saved, so the REVIEWABLE status or
            // the expiration adjustment is stored in the same saveOrUpdate calls as the new link.
            markHitReviewable(hit, task);
            endpointTaskRepository.saveOrUpdate(task);
            taskRepository.saveOrUpdate(hit);
        }
    }

    /**
     * Marks hit reviewable, basing on the task status
     * @param hit Hit to mark reviewable
     * @param task Linked task
     * @return true if hit's status was set to 'reviewable'
     */
    private boolean markHitReviewable(AwsHit hit, EndpointTask task) {
        // We don't want to keep submitted status in case we don't need to do any adjustments, so we track
        // if any adjustments were required
        boolean markHitReviewable = true;
        // Only a REVIEWABLE task is checked for adjustment. A task in any other status always
        // leaves the HIT marked reviewable.
        if (task.getStatus() == EndpointTaskStatusEnum.REVIEWABLE) {
            boolean adjustmentRequired = expirationDateAdjustmentService.isExpirationDateAdjustmentRequired(task);
            if (adjustmentRequired) {
                // adjust the task expiration date and extend the task for the linked hit
                expirationDateAdjustmentService.adjustTaskExpirationDate(task.getId(), hit.getId());
                expirationDateAdjustmentService.extendAdjustedTask(task, hit);
                // the hit is not marked reviewable after an adjustment
                markHitReviewable = false;
            }
        }
        if (markHitReviewable) {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.REVIEWABLE);
            logger.debug("Task {} was linked to HIT {}", task.getNativeId(), hit.getId());
        }
        return markHitReviewable;
    }

    private List<EndpointTask> sortEndpointTasksByExpirationDate(Collection<EndpointTask> runTasks) {
        List<EndpointTask> sortedTasks = new ArrayList<>(runTasks);
        Collections.sort(sortedTasks, new Comparator<EndpointTask>(){
            @Override
            public int compare(EndpointTask o1, EndpointTask o2) {
                // Both comparators compare expiration dates directly and order them from earliest
                // to latest.
                return o1.getExpirationDate().compareTo(o2.getExpirationDate());
            }
        });
        return sortedTasks;
    }

    private List<AwsHit> sortHitsByExpirationDate(List<AwsHit> hits) {
        List<AwsHit> sortedHits = new ArrayList<>(hits);
        Collections.sort(sortedHits, new Comparator<AwsHit>() {
            @Override
            public int compare(AwsHit o1, AwsHit o2) {
                return o1.getExpirationDate().compareTo(o2.getExpirationDate());
            }
        });
        return sortedHits;
    }

    private Multimap<Long, EndpointTask> indexByRunId(Iterable<EndpointTask> tasks) {
        Multimap<Long, EndpointTask> multimap = ArrayListMultimap.create();
        for (EndpointTask task : tasks) {
            Run run = task.getRun();
            if (run == null) {
                // The exception is passed only so the log records a stack trace. The task is left
                // out of the index and is never linked.
                logger.error("Found ET without run : {}", task, new RuntimeException("No run for endpoint task"));
            } else {
                RunStatusEnum runStatus = run.getStatus();
                // Tasks of runs in a pause or resume status are left out, so they stay unlinked
                // and are not set to ERROR.
                if(!RunStatusEnum.PAUSE_AND_RESUME_STATUSES.contains(runStatus)) {
                    multimap.put(run.getId(), task);
                }
            }
        }
        return multimap;
    }

}
