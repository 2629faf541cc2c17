/*
 * Drives scheduled work against the task endpoints for each active license, in both sandbox and
 * production. It scans reviewable hits page by page, pulls their assignments in parallel and then
 * moves linked, unlinked and completing tasks forward. Hit review, streaming runs and human task
 * creation are handed to a distributed striped executor; category sync and task redistribution are
 * also run from here. Each reviewable scan holds the task-distribution lock of its mode for one
 * license at a time, and every review pass ends by clearing the shared fresh-qualification set.
 * Several entry points run their work under a named thread through NamedThreadTemplate.
 */
package com.zallero.objective.impl;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.IRunHitTypeContext;
import com.zallero.objective.common.SharedData;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IHitProcessingEventService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.requester.service.usecase.impl.WorkSettingService;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.concurrency.stripes.StripedObject;
import com.dorsadex.concurrency.stripes.dto.HumanTaskCreatorStripedObject;
import com.dorsadex.concurrency.stripes.dto.ReviewableHitStripedObject;
import com.dorsadex.concurrency.stripes.dto.StreamingRunStripedObject;
import com.dorsadex.service.hazelcast.DistributedLocks;
import com.dorsadex.service.hazelcast.ExecutorServiceUtil;
import com.dorsadex.utils.thread.NamedThreadTemplate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service()
public class AmazonClientAdapter {
    /**
     * Number of hit types, processed in the one batch.
     */
    public static final int HIT_BATCH_SIZE = 20;
    /**
     * Number of Hits per page
     */
    public static final int PAGE_SIZE = 100;
    private static final Logger logger = LoggerFactory.getLogger(AmazonClientAdapter.class);
    @Autowired
    private IClientFactory clientFactory;
    @Autowired
    private ILicenseService licenseService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IHitProcessingEventService hitProcessingEventService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IHitApplicationService hitApplicationService;
    @Autowired
    private IMultipleEndpointStreamingService endpointStreamingService;
    @Autowired
    private WorkSettingService workSettingService;
    @Autowired
    private IWorkCategoryService workCategoryService;
    @Autowired
    private IStreamService streamService;
    @Autowired
    private SharedData sharedData;
    @Autowired
    private HazelcastInstance hzInstance;
    /**
     * Receives the streaming run objects, old-flow hit reviewers and human task creators; each
     * object carries a root run uuid, and new-flow reviewers carry the key "HIT" in its place.
     */
    @Autowired
    private DistStripedExecutorService stripedExecutor;
    /**
     * Thread pool that fetches the assignments of each reviewable task concurrently in
     * retrieveHitAssignments.
     */
    @Autowired
    @Qualifier("assignmentRetrieverListenableExecutor")
    private ListeningExecutorService assignmentRetrievingService;
    /**
     * Hazelcast executor that spreads new-flow hit reviewers over the current cluster members.
     */
    @Autowired
    @Qualifier("hitReviewerExecutor")
    private IExecutorService hitRetrieverExecutor;
    @Autowired
    private IRunHitTypeContext runHitTypeContext;
    @Autowired
    private IEndpointTaskAssignmentService endpointTaskAssignmentService;

    /**
     * Supplies the taskDistribution lock for each mode, which is held while one license's
     * reviewable tasks are scanned.
     */
    @Autowired
    private DistributedLocks distributedLocks;

    /**
     * Runs the linked and unlinked updates for sandbox first, then production. Because the method
     * is synchronized, concurrent calls on this bean run one at a time.
     */
    public synchronized void processGetAllReviewableEndpointTasks() {
        hitApplicationService.updateLinkedTasksToReviewable(true);
        hitApplicationService.updateLinkedTasksToReviewable(false);
        hitApplicationService.updateNotLinkedTasksToReviewable(true);
        hitApplicationService.updateNotLinkedTasksToReviewable(false);
    }

    @PerformanceMetric("GetSandboxReviewableTasks")
    public void processGetSandboxReviewableEndpointTasks() {
        // The regular sandbox scan covers only runs in PROCESSING status; paused, pausing and
        // resuming runs have their own entry points.
        NamedThreadTemplate.executeWithNamedThread("get-reviewable-hits-sandbox",
                () -> processReviewableEndpointTasks(true, RunStatusEnum.PROCESSING));
    }

    @PerformanceMetric("GetProductionReviewableTasks")
    public void processGetProductionReviewableEndpointTasks() {
        NamedThreadTemplate.executeWithNamedThread("get-reviewable-hits-prod",
                () -> processReviewableEndpointTasks(false, RunStatusEnum.PROCESSING));
    }

    /**
     * Pulls the remaining assignments from the endpoint for paused, pausing and resuming runs.
     */
    public void processGetSandboxReviewableEndpointTasksForPausedRuns() {
        NamedThreadTemplate.executeWithNamedThread("get-reviewable-hits-paused-sandbox",
                () -> processReviewableEndpointTasks(true, RunStatusEnum.PAUSE, RunStatusEnum.PAUSING, RunStatusEnum.RESUMING));
    }

    public void processGetProductionReviewableEndpointTasksForPausedRuns() {
        NamedThreadTemplate.executeWithNamedThread("get-reviewable-hits-paused-prod",
                () -> processReviewableEndpointTasks(false, RunStatusEnum.PAUSE, RunStatusEnum.PAUSING, RunStatusEnum.RESUMING));
    }

    /**
     * The sandbox pass is issued before production, and each runs under its own thread name.
     */
    public void processRefreshableHits() {
        NamedThreadTemplate.executeWithNamedThread("process-refreshable-hits-sandbox", () -> hitApplicationService.processRefreshableHits(true));
        NamedThreadTemplate.executeWithNamedThread("process-refreshable-hits-prod", () -> hitApplicationService.processRefreshableHits(false));

    }

    public void processReviewableHIT() {
        // The finally empties the fresh qualification set even when review throws, so entries do
        // not carry over into the next pass.
        try {
            reviewHits();
        } finally {
            sharedData.clearFreshWorkerQualifications();
        }
    }

    public void syncCategories() {
        List<WorkCategory> workCategories = workCategoryService.getByType(ExecutingTypeEnum.HUMAN);
        List<WorkSetting> workSettings = workSettingService.findAll();
        List<License> licenses = licenseService.getActive();

        // Every active license gets the same human work categories and all work settings, synced
        // once on the production client (false) and once on the sandbox client (true).
        for (License license : licenses) {
            clientFactory.getClient(license, false).syncCategories(workCategories, workSettings);
            clientFactory.getClient(license, true).syncCategories(workCategories, workSettings);
        }
    }

    @PerformanceMetric("AmazonClientAdapter.processCreateHITs")
    public void processCreateHITs() {
        createHumanTasks();
    }

    @PerformanceMetric("AmazonClientAdapter.HitRedistributionProd")
    public void processProductionTaskRedistribution() {
        redistributeTasks(false);
    }

    @PerformanceMetric("AmazonClientAdapter.HitRedistributionSandbox")
    public void processSandboxTaskRedistribution() {
        redistributeTasks(true);
    }

    private void redistributeTasks(boolean sandbox) {
        // The thread is named "redistribution-sandbox" or "redistribution-production".
        String threadSuffix = sandbox ? "sandbox" : "production";
        NamedThreadTemplate.executeWithNamedThread(
                "redistribution-" + threadSuffix,
                () -> endpointStreamingService.processTaskRedistribution(sandbox)
        );
    }

    @PerformanceMetric("AmazonClientAdapter.startStreamingEventProcessors")
    public void startStreamingEventProcessors() {
        // Builds one StreamingRunStripedObject for each streamable run, paired with its root run
        // uuid, and submits the whole list in a single checkTaskIdsAndExecute call.
        List<StripedObject> stripedObjects = new ArrayList<>();
        List<String> runUuids = hitProcessingEventService.getStreamableRunUuids();

        for (String runUuid : runUuids) {
            logger.debug("Scheduled streaming for run #{}", runUuid);
            String rootRunUuid = runService.getRootRunUuid(runUuid);
            stripedObjects.add(new StreamingRunStripedObject(runUuid, rootRunUuid));
        }

        stripedExecutor.checkTaskIdsAndExecute(stripedObjects);
    }

    /**
     * For each active license, under this mode's task-distribution lock, it finds the hit types of
     * runs in the given statuses and narrows them to those with assignments. runHitTypeContext
     * then picks which to process against one shared timestamp. The picked types are scanned, and
     * the related tasks are updated afterwards.
     */
    private void processReviewableEndpointTasks(boolean sandbox, RunStatusEnum... status) {
        List<License> licenses = licenseService.getActive();
        // Taken once before the loop, so every license is judged against the same request time.
        LocalDateTime now = LocalDateTime.now();

        for (License license : licenses) {
            // The lock is acquired before the try, so the unlock in finally only runs once the
            // lock is held; it is released even if this license fails.
            distributedLocks.taskDistribution(sandbox).lock();

            try {
                String licenseUUID = license.getUuid();

                logger.trace("Processing reviewable Endpoint Tasks on license {} sandbox {}", licenseUUID, sandbox);

                List<String> hitTypesForRequest = hitService.getHitTypesByRuns(licenseUUID, sandbox, status);
                List<String> hitTypesWithAssignment;

                // With no hit types, the assignment lookup is skipped and an empty list goes to
                // the timestamp filter.
                if (hitTypesForRequest.isEmpty()) {
                    hitTypesWithAssignment = Collections.emptyList();
                } else {
                    hitTypesWithAssignment = endpointTaskAssignmentService.getHitTypeIdsWithAssignment(hitTypesForRequest);
                }

                List<String> processedHitTypes = runHitTypeContext.getHitTypesByRequestTimestamp(hitTypesForRequest, hitTypesWithAssignment, now);

                // Scan failures are logged and swallowed here, so
                // updateHitsRelatedToReviewableTasks still runs for this license.
                try {
                    if (!processedHitTypes.isEmpty()) {
                        processReviewableEndpointTasks(processedHitTypes, sandbox, license);
                    }
                } catch (Exception e) {
                    logger.error("Failed to process reviewable HITs for HIT type {}", processedHitTypes, e);
                }

                updateHitsRelatedToReviewableTasks(licenseUUID, sandbox);
            } finally {
                distributedLocks.taskDistribution(sandbox).unlock();
            }
        }
    }

    /**
     * Runs the linked, not-linked and completing updates in that order. The elapsed time is logged
     * only when it exceeds 500 ms, measured by StopWatch.getTime in milliseconds: 620 ms is
     * logged, 480 ms is not.
     */
    private void updateHitsRelatedToReviewableTasks(String licenseUUID, boolean sandbox) {
        StopWatch sw = new StopWatch();

        sw.start();

        hitApplicationService.updateLinkedTasksToReviewable(sandbox);
        hitApplicationService.updateNotLinkedTasksToReviewable(sandbox);
        hitApplicationService.updateTasksToCompleting(sandbox);

        sw.stop();

        if (sw.getTime() > 500) {
            Object[] logParams = {licenseUUID, sandbox, sw};
            logger.debug("Reviewable hit update on license {} (sandbox {}) took {}", logParams);
        }
    }

    private void processReviewableEndpointTasks(List<String> hitTypes, boolean sandbox, License license) {
        StopWatch sw = new StopWatch();

        sw.start();

        // Lists.partition cuts the list into consecutive batches of HIT_BATCH_SIZE: 45 hit types
        // give batches of 20, 20 and 5. All batches share the one client built for this license
        // and mode.
        List<List<String>> hitTypeBatches = Lists.partition(hitTypes, HIT_BATCH_SIZE);

        IClient client = clientFactory.getClient(license, sandbox);

        for (List<String> hitTypeBatch : hitTypeBatches) {
            processReviewableEndpointTasksBatch(hitTypeBatch, client, license, sandbox);
        }

        // The stopwatch is read before stop is called, so the log shows the time elapsed up to
        // this point.
        logger.trace("Assignment retrieval took {}", sw);
        sw.stop();
    }

    /**
     * Pages through the reviewable hit ids for the batch and keeps looping while any hit type
     * remains in the working list. Later pages only ask for the hit types still in that list.
     */
    private void processReviewableEndpointTasksBatch(List<String> hitTypeBatch, IClient client, License license, boolean sandbox) {
        int pageNumber = 0;
        // Copied so the removals below leave the caller's partitioned batch untouched.
        List<String> hitTypes = new ArrayList<>(hitTypeBatch);

        do {
            // Pages are numbered from 1: the first request asks for page 1.
            pageNumber++;

            Map<String, List<String>> hitTypeReviewableNativeIdsMap = client.getReviewableHitIds(pageNumber, PAGE_SIZE, hitTypes);
            for (Map.Entry<String, List<String>> entry : hitTypeReviewableNativeIdsMap.entrySet()) {
                List<String> reviewableNativeIds = entry.getValue();

                // Assignments for every id on the page are fetched before the page is judged
                // complete.
                retrieveHitAssignments(reviewableNativeIds, license);

                // With PAGE_SIZE 100, a page of 37 ids ends that hit type. A full page of 100
                // keeps it in the list, so it is asked for again on the next page.
                if (reviewableNativeIds.size() < PAGE_SIZE) {
                    // if last page for the current hit type all assignments are retrieved and can be marked reviewable
                    hitTypes.remove(entry.getKey());
                }
            }

            // Runs on pages 5, 10, 15 and so on, as the page number was incremented at the top of
            // the loop.
            if (pageNumber % 5 == 0) {
                // we don't need to update all the assignments one by one, so don't do this on every page visit
                hitApplicationService.updateLinkedTasksToReviewable(sandbox);
            }

            // Passes whether the batch is finished, so no pause follows the final page.
            sleepIfAmazonSandbox(sandbox, license, hitTypes.isEmpty());

            logger.trace("Scanned page {} for hit types {}", pageNumber, hitTypes);

        } while (!hitTypes.isEmpty());
    }

    private void sleepIfAmazonSandbox(boolean sandbox, License license, boolean lastPage) {
        // Counts as the Amazon sandbox only in sandbox mode and only when the license does not use
        // the virtualizer driver. In that case the wait is 500 ms and ignores interrupts.
        boolean amazonSandbox = sandbox && !license.isVirtualizerDriver();
        // pause between pages when scanning the Amazon sandbox
        if (amazonSandbox && !lastPage) {
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Retrieves the assignments of the given Endpoint tasks in parallel.
     *
     * @return true if any task was marked reviewable
     */
    private boolean retrieveHitAssignments(List<String> reviewableEndpointTaskNativeIds, License license) {
        boolean taskMarkedReviewable = false;
        List<ListenableFuture<Boolean>> futures = Lists.newArrayList();

        // Each id is submitted as its own task. An exception is caught inside the task and turns
        // into false, so one failing id leaves the others running.
        for (String id : reviewableEndpointTaskNativeIds) {
            ListenableFuture<Boolean> future = assignmentRetrievingService.submit(() -> {
                boolean result = false;

                try {
                    result = hitApplicationService.retrieveEndpointTaskAssignments(id, license);
                } catch (Exception e) {
                    logger.error("Failed to retrieve assignments for task {}", id, e);
                }

                return result;
            });

            futures.add(future);
        }

        // successfulAsList gives one combined future over all submissions, and getUnchecked blocks
        // until every one of them has finished.
        List<Boolean> successfulResults = Futures.getUnchecked(Futures.successfulAsList(futures));
        // The results are ORed, so the method returns true if any single retrieval returned true.
        for (Boolean res : successfulResults) {
            taskMarkedReviewable |= res;
        }

        return taskMarkedReviewable;
    }

    private void reviewHits() {

        // Maps each processable hit id to its worker ids. When the map is empty the pass ends
        // here, and processReviewableHIT still clears the shared set.
        Map<Long, List<String>> hitWorkers = hitService.getProcessableHitsWithWorkers();
        if (hitWorkers.isEmpty()) {
            return;
        }

        // Hit ids are grouped by workflow version. Old-flow hits are scheduled on the striped
        // executor before new-flow hits are sent to cluster members.
        Map<CompositeCampaignVersion, Collection<Long>> hitIndex = hitService.indexHitsByFlow(hitWorkers.keySet());
        scheduleOldFlowHitsReview(hitWorkers, hitIndex);
        processNewFlowHits(hitWorkers, hitIndex);
    }

    private void processNewFlowHits(Map<Long, List<String>> hitWorkers, Map<CompositeCampaignVersion, Collection<Long>> hitIndex) {
        // Only NEW_WORKFLOW hits are handled here; a missing or empty group skips the whole block,
        // including the timing log.
        Collection<Long> newFlowHits = hitIndex.get(CompositeCampaignVersion.NEW_WORKFLOW);
        if (CollectionUtils.isNotEmpty(newFlowHits)) {
            StopWatch sw = new StopWatch();

            sw.start();

            List<ReviewableHitStripedObject> hitReviewers = new ArrayList<>(newFlowHits.size());

            for (Long hitId : newFlowHits) {

                // Copying the worker ids into a set drops any duplicates.
                Set<String> workerIds = new HashSet<>(hitWorkers.get(hitId));

                // New-flow reviewers are keyed by the constant "HIT", where old-flow reviewers get
                // their root run uuid.
                ReviewableHitStripedObject stripedObject = new ReviewableHitStripedObject(hitId, "HIT", workerIds);

                logger.trace("Created reviewer for hit {} and workers {}", hitId, workerIds);

                hitReviewers.add(stripedObject);
            }

            // The member set is read at call time, so reviewers reach the members present at this
            // moment.
            Set<Member> members = hzInstance.getCluster().getMembers();

            try {
                ExecutorServiceUtil.invokeAll(hitRetrieverExecutor, hitReviewers, members);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers up the stack can still see it.
                Thread.currentThread().interrupt();
            }

            sw.stop();

            // Log throughput statistics
            Object[] logParams = {
                    sw,
                    hitWorkers.size(),
                    String.format("%.2f", (hitWorkers.size() * 1000.0) / sw.getTime())
            };

            logger.debug("Hit processing took {} for {} hits ({} per second)", logParams);
        }
    }

    private void scheduleOldFlowHitsReview(Map<Long, List<String>> hitWorkers, Map<CompositeCampaignVersion, Collection<Long>> hitIndex) {
        // Only OLD_WORKFLOW hits are handled here; an absent or empty group schedules nothing.
        Collection<Long> oldFlowIds = hitIndex.get(CompositeCampaignVersion.OLD_WORKFLOW);
        if (CollectionUtils.isNotEmpty(oldFlowIds)) {

            // Grouping by root run uuid lets each reviewer carry the root run of its own hit.
            Map<String, List<Long>> rootRunHitIndex = hitService.indexHitsRootRunUuid(oldFlowIds);

            List<StripedObject> stripedObjects = new ArrayList<>();

            for (Map.Entry<String, List<Long>> entry : rootRunHitIndex.entrySet()) {
                String rootRunUuid = entry.getKey();

                List<Long> ids = entry.getValue();

                for (Long hitId : ids) {
                    Set<String> workerIds = new HashSet<>(hitWorkers.get(hitId));
                    stripedObjects.add(new ReviewableHitStripedObject(hitId, rootRunUuid, workerIds));
                }
            }

            // All old-flow reviewers across every root run go to the executor in one call.
            stripedExecutor.checkTaskIdsAndExecute(stripedObjects);

            logger.debug("Scheduled {} old flow hits for review", oldFlowIds.size());
        }
    }

    private void createHumanTasks() {
        // Reopening runs before active streams are read, so streams it reopens can be picked up by
        // that read. One creator is built for each stream, keyed by stream id and root run uuid.
        streamService.reopenStreamsWithPermanentStreaming();
        List<StreamDescription> streams = streamService.getActiveRunStreams();
        List<StripedObject> stripedObjects = new ArrayList<>();

        for (StreamDescription stream : streams) {
            String runUuid = stream.getObjectUUID();
            String rootRunUuid = runService.getRootRunUuid(runUuid);

            stripedObjects.add(new HumanTaskCreatorStripedObject(stream.getId(), rootRunUuid));
        }

        stripedExecutor.checkTaskIdsAndExecute(stripedObjects);
    }
}
