/*
 * Wires a fixed set of periodic jobs into Spring scheduling on a pool of its own. configureTasks
 * initialises the pool, hands it to the registrar and registers each job through one of three
 * helpers: fixed delay, cron, or a random-delay trigger. Each helper skips a disabled job and logs
 * why. Most jobs call one method of an injected service. The job methods further down pair a query
 * with a loop or paging over its results. destroy shuts the pool down when the context closes.
 */
package com.dorsadex.service.config;

import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.concurrency.stripes.StripedObject;
import com.dorsadex.concurrency.stripes.dto.MachineRunCompletionStripedObject;
import com.dorsadex.service.datastore.AggregateAnalyticsDataJob;
import com.dorsadex.service.hit.AssignmentForHitProcessingJobService;
import com.dorsadex.service.machine.BotTaskProcessingService;
import com.dorsadex.service.machine.CreateMachineHitsService;
import com.dorsadex.service.machine.bundle.impl.MachineConfigBundleService;
import com.dorsadex.service.properties.JobProperties;
import com.dorsadex.service.properties.RpaUsageProperties;
import com.dorsadex.service.properties.TaskCronProperties;
import com.dorsadex.service.rpae.RPAExpressUsageStatisticsService;
import com.dorsadex.service.workflow.SplitJoinService;
import com.zallero.campaign.stats.CampaignStatisticsReportParameters;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.impl.AmazonClientAdapter;
import com.zallero.objective.impl.RuleProcessingService;
import com.zallero.objective.impl.RunDataSubmissionService;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.account.impl.AccountBalanceSyncScheduler;
import com.zallero.requester.service.campaign.ICampaignStatisticsReportService;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.dto.FileRunPair;
import com.zallero.requester.service.notification.impl.SendNotificationJob;
import com.zallero.requester.service.plugin.impl.SynchronizePluginsJob;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.impl.RunProgressUpdateService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.task.impl.HitSortingService;
import com.zallero.requester.service.worker.IWorkerService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.util.StringUtils;

/**
 * Registers the periodic jobs with the delays and cron expressions of {@link TaskCronProperties}.
 * Fixed-delay jobs wait one delay before their first run. A job whose delay is not positive or
 * whose cron is empty or "-" is not registered. Failures are logged by the scheduler and the job
 * runs again at its next time.
 */
@Configuration
@EnableScheduling
public class ScheduledJobsConfig implements SchedulingConfigurer, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ScheduledJobsConfig.class);

    /**
     * All jobs share these four threads, so at most four run at once and a long job holds one
     * thread for its whole run.
     */
    private static final int POOL_SIZE = 4;

    /**
     * Prefix of the pool's thread names, for example job-1.
     */
    private static final String THREAD_NAME_PREFIX = "job-";

    /**
     * A cron equal to this dash after trimming disables the job, so " - " counts as well.
     */
    private static final String DISABLED_CRON = "-";

    /**
     * Page size of the paged hit queries; a page shorter than this ends the paging loop.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Holds the delay and cron settings read throughout configureTasks; delays are in
     * milliseconds, as the debug logs state.
     */
    @Autowired
    private TaskCronProperties properties;

    @Autowired
    private AmazonClientAdapter amazonClientAdapter;

    @Autowired
    private HitSortingService hitSortingService;

    @Autowired
    private RuleProcessingService ruleProcessingService;

    @Autowired
    private AssignmentForHitProcessingJobService assignmentForHitProcessingJobService;

    @Autowired
    private CreateMachineHitsService createMachineHitsService;

    @Autowired
    private AccountBalanceSyncScheduler accountBalanceSyncScheduler;

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private SendNotificationJob sendNotificationJob;

    @Autowired
    private IMailNotificationSendService mailNotificationSendService;

    @Autowired
    private IEndpointTaskAssignmentService endpointTaskAssignmentService;

    @Autowired
    private RunProgressUpdateService runProgressUpdateService;

    @Autowired
    private AggregateAnalyticsDataJob aggregateAnalyticsDataJob;

    @Autowired
    private MachineConfigBundleService machineConfigBundleService;

    @Autowired
    private SynchronizePluginsJob synchronizePluginsJob;

    /**
     * Read straight from the property, not from TaskCronProperties, and the placeholder gives no
     * default.
     */
    @Value("${task.delay.synchronizePlugins}")
    private long synchronizePluginsDelay;

    @Autowired
    private RpaUsageProperties rpaUsageProperties;

    @Autowired
    private RPAExpressUsageStatisticsService rpaUsageStatisticsService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IHitApplicationService hitApplicationService;

    @Autowired
    private BotTaskProcessingService botTaskProcessingService;

    /**
     * Receives the machine-run completion objects built in processCompletedMachineRuns.
     */
    @Autowired
    private DistStripedExecutorService stripedExecutorService;

    @Autowired
    private SplitJoinService splitJoinService;

    @Autowired
    private JobProperties jobProperties;

    @Autowired
    private ITaskAssignmentService taskAssignmentService;

    @Autowired
    private RunDataSubmissionService runDataSubmissionService;

    @Autowired
    private IFileBaseService fileBaseService;

    @Autowired
    private IHitService hitService;

    @Autowired
    private ICampaignStatisticsReportService campaignStatisticsReportService;

    /**
     * Built through createJobScheduler when this object is constructed, before injection, but only
     * initialised in configureTasks.
     */
    private final ThreadPoolTaskScheduler jobScheduler = createJobScheduler();

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        // Initialised here because the registrar uses the scheduler as given; without
        // setTaskScheduler the registrar would fall back to its own single-thread executor.
        jobScheduler.initialize();
        registrar.setTaskScheduler(jobScheduler);

        // The sandbox and production fetches below share this min and max pair, and each draws its
        // own delay from that range.
        long reviewableMin = properties.getMarkHitAsReviewableMin();
        long reviewableMax = properties.getMarkHitAsReviewableMax();
        // Registered as a trigger task, so the delay is computed again before every run rather
        // than fixed at registration.
        addRandomDelay(registrar, "processGetSandboxReviewableEndpointTasks", reviewableMin, reviewableMax,
                () -> amazonClientAdapter.processGetSandboxReviewableEndpointTasks());
        addRandomDelay(registrar, "processGetProductionReviewableEndpointTasks", reviewableMin, reviewableMax,
                () -> amazonClientAdapter.processGetProductionReviewableEndpointTasks());

        // The paused-run variants use a plain fixed delay, not the random one, and both read the
        // same setting.
        addFixedDelay(registrar, "processGetSandboxReviewableEndpointTasksForPausedRuns", properties.getMarkHitAsReviewableForPausedRuns(),
                () -> amazonClientAdapter.processGetSandboxReviewableEndpointTasksForPausedRuns());
        addFixedDelay(registrar, "processGetProductionReviewableEndpointTasksForPausedRuns", properties.getMarkHitAsReviewableForPausedRuns(),
                () -> amazonClientAdapter.processGetProductionReviewableEndpointTasksForPausedRuns());

        addFixedDelay(registrar, "processReviewableHIT", properties.getProcessReviewableHIT(),
                () -> amazonClientAdapter.processReviewableHIT());
        addFixedDelay(registrar, "startStreamingEventProcessors", properties.getStartStreamingEventProcessors(),
                () -> amazonClientAdapter.startStreamingEventProcessors());
        addFixedDelay(registrar, "processRefreshableHits", properties.getProcessRefreshableHits(),
                () -> amazonClientAdapter.processRefreshableHits());
        addFixedDelay(registrar, "processCreateHITs", properties.getProcessCreateHITs(),
                () -> amazonClientAdapter.processCreateHITs());
        // One setting drives both redistribution jobs, production and sandbox, which run as two
        // independent tasks.
        addFixedDelay(registrar, "processProductionTaskRedistribution", properties.getProcessTaskRedistribution(),
                () -> amazonClientAdapter.processProductionTaskRedistribution());
        addFixedDelay(registrar, "processSandboxTaskRedistribution", properties.getProcessTaskRedistribution(),
                () -> amazonClientAdapter.processSandboxTaskRedistribution());
        addFixedDelay(registrar, "syncCategories", properties.getSyncCategories(),
                () -> amazonClientAdapter.syncCategories());

        addFixedDelay(registrar, "processHitSorting", properties.getProcessHitSorting(),
                () -> hitSortingService.processHitSorting());
        addFixedDelay(registrar, "processPriceRule", properties.getProcessPriceRule(),
                () -> ruleProcessingService.processPriceRule());
        addFixedDelay(registrar, "processAssignments", properties.getProcessAssignments(),
                () -> assignmentForHitProcessingJobService.processAssignments());
        addFixedDelay(registrar, "processCreateMachineHits", properties.getProcessCreateMachineHits(),
                () -> createMachineHitsService.processCreateMachineHits());

        // runs: bots take the waiting records of machine runs, finished machine runs stream on and complete, runs
        // marked for force completion and human runs whose hits are all done complete, joined hits resume;
        // open assignments left on finished hits are removed
        addFixedDelay(registrar, "processMachineRuns", properties.getProcessMachineRuns(), this::processMachineRuns);
        addFixedDelay(registrar, "processCompletedMachineRuns", properties.getProcessCompletedMachineRuns(),
                this::processCompletedMachineRuns);
        addFixedDelay(registrar, "runForceComplete", properties.getRunForceComplete(), this::runForceComplete);
        addFixedDelay(registrar, "monitorStuckHumanStepsCase", properties.getMonitorStuckHumanStepsCase(),
                this::monitorStuckHumanSteps);
        addFixedDelay(registrar, "reprocessWaitingForJoinRuns", properties.getReprocessWaitingForJoinRuns(),
                this::reprocessWaitingForJoinHits);
        // Registered whatever its switch says; cleanInconsistentAssignments checks the switch each
        // time it fires.
        addFixedDelay(registrar, "assignmentCleaning", properties.getAssignmentCleaning(),
                this::cleanInconsistentAssignments);
        // launched runs get the hits of their main file; reviewing hits whose assignments are decided and finished
        // hits with retracted assignments are processed again; the day's campaign statistics are logged
        addFixedDelay(registrar, "processCreatedRun", properties.getProcessCreatedRun(), this::processCreatedRuns);
        addFixedDelay(registrar, "reporcessReviewingHits", properties.getReporcessReviewingHits(),
                this::reprocessReviewingHits);
        addFixedDelay(registrar, "reprocessRetractedWorkerHits", properties.getReprocessRetractedWorkerHits(),
                this::reprocessRetractedWorkerHits);
        // Fires once per configured delay, not once per day, and each time it covers the day so
        // far.
        addFixedDelay(registrar, "logCampaignStatistics", properties.getLogCampaignStatistics(),
                this::logCampaignStatistics);

        addFixedDelay(registrar, "syncBalances", properties.getSyncBalances(),
                () -> accountBalanceSyncScheduler.syncBalances());
        addFixedDelay(registrar, "updateWorkerProfiles", properties.getUpdateWorkerProfiles(),
                () -> workerService.updateWorkerProfiles());
        addFixedDelay(registrar, "sendTaskNotifications", properties.getSendTaskNotifications(),
                () -> sendNotificationJob.doSendTaskNotifications());
        // Runs at the clock times its cron expression names, not at a delay after the last run.
        addCron(registrar, "sendCampaignReports", properties.getSendCampaignReports(),
                () -> sendNotificationJob.doSendReports());
        addFixedDelay(registrar, "checkUsersForNotification", properties.getCheckUsersForNotification(),
                () -> mailNotificationSendService.checkUsersForNotification());
        addFixedDelay(registrar, "deleteExpiredAssignments", properties.getDeleteExpiredAssignments(),
                this::deleteExpiredAssignments);
        addFixedDelay(registrar, "scheduleRunStatsUpdate", properties.getScheduleRunStatsUpdate(),
                () -> runProgressUpdateService.scheduleRunStatsUpdate());
        addFixedDelay(registrar, "aggregateAnalyticsData", properties.getAggregateAnalyticsData(),
                () -> aggregateAnalyticsDataJob.execute());
        addCron(registrar, "importMachineConfigBundles", properties.getWebharvestMachineConfigBundleImportCron(),
                () -> machineConfigBundleService.startImportMachineConfigBundleBySchedule());

        // The delay comes from the @Value field above, not from TaskCronProperties.
        addFixedDelay(registrar, "synchronizePlugins", synchronizePluginsDelay,
                () -> synchronizePluginsJob.synchronizePlugins());

        // The interval comes from the RPA usage properties; a value of 0 or less leaves the export
        // unscheduled.
        addFixedDelay(registrar, "exportRPAUsageStatistics", rpaUsageProperties.getStatisticIntervalMillis(),
                () -> rpaUsageStatisticsService.exportRPAUsageStatistics());
    }

    @Override
    public void destroy() {
        // createJobScheduler sets no wait-on-shutdown option, so the scheduler's default shutdown
        // behaviour applies to jobs still running.
        jobScheduler.shutdown();
    }

    private void deleteExpiredAssignments() {
        // The count is logged only when something was deleted, so idle runs stay quiet.
        int deleted = endpointTaskAssignmentService.deleteExpiredAssignments();
        if (deleted > 0) {
            logger.debug("Deleted {} expired assignments", deleted);
        }
    }

    private void processMachineRuns() {
        // Starts each run in turn on this scheduler thread. A runtime exception from one run ends
        // the loop for this round, and the remaining runs wait for the next round.
        for (Long runId : runService.findNewExecutableMachineRuns()) {
            botTaskProcessingService.startExecutionOfBotTaskRecords(runId);
        }
    }

    /**
     * Public, so other beans can call it outside the schedule as well; each call builds a fresh
     * batch.
     */
    public void processCompletedMachineRuns() {
        List<StripedObject> completions = new ArrayList<>();
        // The ids of runs ready to proceed are mapped to their process UUIDs, and each pair
        // becomes one striped object; the whole list goes to the executor in a single call.
        runService.loadRunProcessUuidsByIds(runService.getReadyToProceedMachineRunIds()).forEach((runId, uuids) ->
                completions.add(new MachineRunCompletionStripedObject(runId, uuids.getProcessUuid())));
        stripedExecutorService.checkTaskIdsAndExecute(completions);
    }

    private void runForceComplete() {
        for (Run run : runService.findRunsForForceComplete()) {
            // Passes only the run's UUID; monitorStuckHumanSteps uses the same completion call.
            hitApplicationService.processCompleteRunIfReady(run.getUuid());
        }
    }

    private void monitorStuckHumanSteps() {
        for (String runUuid : runService.getStuckHumanRunUuids()) {
            // Each stuck run is logged before the completion attempt, so the log shows the run
            // even when that attempt throws.
            logger.debug("Human run {} has no open hit left", runUuid);
            hitApplicationService.processCompleteRunIfReady(runUuid);
        }
    }

    private void reprocessWaitingForJoinHits() {
        for (Long hitId : splitJoinService.findPossiblyJoinedHitIds()) {
            // Ids are collected first and then processed one by one; a failure on one id ends this
            // round for the rest.
            splitJoinService.processPossiblyJoinedHit(hitId);
        }
    }

    private void cleanInconsistentAssignments() {
        // Checked on every run, not at registration, so the job stays scheduled and just returns
        // while the switch is off.
        if (!jobProperties.isCleanInconsistentAssignments()) {
            return;
        }
        for (Long id : taskAssignmentService.findInconsistentAssignmentIds()) {
            // Each id costs two calls: the record is loaded for its assignment id, which is what
            // the delete takes.
            taskAssignmentService.deleteHitAssignment(taskAssignmentService.getById(id).getAssignmentId());
        }
    }

    /**
     * Each run in CREATING gets its main file submitted as its hits and moves on to PROCESSING; a run whose data
     * fails stays in CREATING without holding up the others.
     */
    public void processCreatedRuns() {
        // Runs are gathered before any is submitted, with the list size as the next offset: 0,
        // then 1, 2 and so on, until nextCreatedRun returns null.
        List<Run> created = new ArrayList<>();
        for (Run run = runService.nextCreatedRun(0); run != null; run = runService.nextCreatedRun(created.size())) {
            created.add(run);
        }
        for (Run run : created) {
            try {
                // Only the main-data file id is submitted, wrapped as a one-element list.
                Long mainFileId = fileBaseService.getFileId(run.getId(), FileDataType.MAIN_DATA);
                runDataSubmissionService.submitRunData(new FileRunPair(run, Collections.singletonList(mainFileId)));
                // Reached only when submission returned normally.
                runService.updateRunStatus(run.getId(), RunStatusEnum.PROCESSING);
            } catch (RuntimeException e) {
                logger.error("Failed to submit the data of run {}", run.getUuid(), e);
            }
        }
    }

    /**
     * Each reviewing hit none of whose assignments is still submitted leaves reviewing.
     */
    public void reprocessReviewingHits() {
        // Keyset paging: each page starts at the id after the last hit handled, so a page ending
        // at hit 250 makes the next query start at 251.
        long nextId = 0;
        List<AwsHit> hits;
        // The do-while makes at least one query, even when no hit is reviewing.
        do {
            // nextId comes from the last hit of the page, so paging relies on the query returning
            // hits in ascending id order.
            hits = hitService.getReviewingHits(nextId, PAGE_SIZE);
            for (AwsHit hit : hits) {
                // Each hit is reloaded with awsHitAssignments fetched eagerly before it is handed
                // on.
                hitApplicationService.updateReviewingAssignmentHit(hitService.getByIdEager(hit.getId(), "awsHitAssignments"));
                nextId = hit.getId() + 1;
            }
        } while (hits.size() == PAGE_SIZE);
    }

    /**
     * Each finished hit with retracting assignments is processed again by its rule.
     */
    public void reprocessRetractedWorkerHits() {
        // Offset paging by the count collected so far: 0, 100, 200 and so on, with every id
        // gathered before any hit is processed.
        List<Long> hitIds = new ArrayList<>();
        List<AwsHit> hits;
        do {
            // A full page of 100 asks for another; a page of 37 ends the loop. If exactly 100 hits
            // exist, one more query returns an empty page.
            hits = hitService.getFinishedHitsWithRetractingAssignments(hitIds.size(), PAGE_SIZE);
            hits.forEach(hit -> hitIds.add(hit.getId()));
        } while (hits.size() == PAGE_SIZE);
        hitIds.forEach(hitId -> hitApplicationService.processReviewableHit(hitId, true));
    }

    /**
     * The daily campaign statistics reports of today's worker activity, in the sandbox and in production.
     */
    public void logCampaignStatistics() {
        // One timestamp serves both reports, so sandbox and production cover the same span.
        Date now = new Date();
        // Sandbox first, then production, each a separate report with otherwise equal parameters.
        for (boolean sandbox : new boolean[] {true, false}) {
            CampaignStatisticsReportParameters parameters = new CampaignStatisticsReportParameters();
            parameters.setReportType(CampaignStatisticsReportType.DAILY);
            // Start is midnight in the JVM's default time zone; at 14:30 the span is 00:00 to
            // 14:30.
            parameters.setStartDate(DateUtils.truncate(now, Calendar.DAY_OF_MONTH));
            parameters.setEndDate(now);
            parameters.setOnlySandboxData(sandbox);
            // The run types go as one comma-joined string of enum names, SIMPLE then
            // QUALIFICATION.
            parameters.setRunTypes(RunTypeEnum.SIMPLE.name() + "," + RunTypeEnum.QUALIFICATION.name());
            parameters.setIncludeDeletedRuns(false);
            parameters.setCurrentDaily(true);
            try {
                campaignStatisticsReportService.generateStatisticsReport(parameters);
            } catch (InvocationTargetException | IllegalAccessException e) {
                logger.error("Failed to log the campaign statistics", e);
            }
        }
    }

    private void addFixedDelay(ScheduledTaskRegistrar registrar, String name, long delay, Runnable job) {
        if (delay <= 0) {
            logger.info("Job {} is not scheduled: delay {}", name, delay);
            return;
        }
        // The same value is both initial delay and interval: 60000 means the first run one minute
        // after start and each later run one minute after the previous one completes.
        registrar.addFixedDelayTask(new IntervalTask(job, delay, delay));
        logger.debug("Job {} scheduled with delay {} ms", name, delay);
    }

    private void addCron(ScheduledTaskRegistrar registrar, String name, String cron, Runnable job) {
        // hasText treats null, empty and whitespace-only text alike; the trimmed text is
        // registered, but the log shows it untrimmed.
        if (!StringUtils.hasText(cron) || DISABLED_CRON.equals(cron.trim())) {
            logger.info("Job {} is not scheduled: cron '{}'", name, cron);
            return;
        }
        // Spring parses the expression when it builds the cron task, so a malformed one fails
        // during configureTasks.
        registrar.addCronTask(job, cron.trim());
        logger.debug("Job {} scheduled with cron {}", name, cron);
    }

    /**
     * Each run waits a delay picked between min and max after the previous run completes; the first
     * run waits min. A max below min is treated as min.
     */
    private void addRandomDelay(ScheduledTaskRegistrar registrar, String name, long min, long max, Runnable job) {
        // Only min decides whether the job runs; a positive min with max 0 is still scheduled, at
        // a steady min delay.
        if (min <= 0) {
            logger.info("Job {} is not scheduled: delay {}", name, min);
            return;
        }
        registrar.addTriggerTask(job, new RandomDelayTrigger(min, Math.max(min, max)));
        // The log prints max as configured, not as clamped.
        logger.debug("Job {} scheduled with delay between {} and {} ms", name, min, max);
    }

    /**
     * Static so it can run in the field initialiser before injection; initialize is left to
     * configureTasks.
     */
    private static ThreadPoolTaskScheduler createJobScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(POOL_SIZE);
        scheduler.setThreadNamePrefix(THREAD_NAME_PREFIX);
        return scheduler;
    }

    /**
     * Draws a new delay each time the scheduler asks for the next run, measured from when the last
     * run finished.
     */
    private static class RandomDelayTrigger implements Trigger {

        private final long min;

        private final long max;

        RandomDelayTrigger(long min, long max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public Date nextExecutionTime(TriggerContext triggerContext) {
            // lastCompletionTime is null until the first run completes, which is how the first
            // call is told apart from later ones.
            Date lastCompletion = triggerContext.lastCompletionTime();
            if (lastCompletion == null) {
                // Measured from the current time because nothing has completed yet.
                return new Date(System.currentTimeMillis() + min);
            }
            // nextLong's upper bound is exclusive, hence max + 1 to include max: min 1000 and max
            // 3000 give a delay from 1000 to 3000 ms. Equal bounds return min without a draw.
            long delay = min == max ? min : ThreadLocalRandom.current().nextLong(min, max + 1);
            return new Date(lastCompletion.getTime() + delay);
        }
    }
}
