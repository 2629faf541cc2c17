/*
 * Gathers the scheduling settings for the application's background tasks into one Spring bean.
 * Most fields are long values read from task.delay keys; three are String fields read from cron
 * keys and kept as unparsed text. Every placeholder except the analytics one has no default. The
 * getters return the injected values unchanged; nothing is computed, converted or cross-checked.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TaskCronProperties {

    /**
     * Min and max are read separately; this class does not check that min is at most max or that
     * either is positive.
     */
    @Value("${task.delay.markHitAsReviewable.min}")
    private long markHitAsReviewableMin;

    @Value("${task.delay.markHitAsReviewable.max}")
    private long markHitAsReviewableMax;

    @Value("${task.delay.markHitAsReviewableForPausedRuns}")
    private long markHitAsReviewableForPausedRuns;

    /**
     * Spring converts each long field from property text, so a non-numeric or out-of-range value
     * fails bean creation rather than being clamped.
     */
    @Value("${task.delay.processReviewableHIT}")
    private long processReviewableHIT;

    @Value("${task.delay.startStreamingEventProcessors}")
    private long startStreamingEventProcessors;

    @Value("${task.delay.processRefreshableHits}")
    private long processRefreshableHits;

    @Value("${task.delay.processCreateHITs}")
    private long processCreateHITs;

    @Value("${task.delay.processTaskRedistribution}")
    private long processTaskRedistribution;

    @Value("${task.delay.reprocessRetractedWorkerHits}")
    private long reprocessRetractedWorkerHits;

    @Value("${task.delay.processHitSorting}")
    private long processHitSorting;

    @Value("${task.delay.processPriceRule}")
    private long processPriceRule;

    @Value("${task.delay.processAssignments}")
    private long processAssignments;

    @Value("${task.delay.processCreateMachineHits}")
    private long processCreateMachineHits;

    @Value("${task.delay.processMachineRuns}")
    private long processMachineRuns;

    @Value("${task.delay.processCompletedMachineRuns}")
    private long processCompletedMachineRuns;

    @Value("${task.delay.uploadCampaignData}")
    private long uploadCampaignData;

    @Value("${task.delay.uploadSnapshot}")
    private long uploadSnapshot;

    @Value("${task.delay.logCampaignStatistics}")
    private long logCampaignStatistics;

    @Value("${task.delay.syncCategories}")
    private long syncCategories;

    @Value("${task.delay.syncBalances}")
    private long syncBalances;

    @Value("${task.delay.syncCustomQualifications}")
    private long syncCustomQualifications;

    /**
     * Unlike its neighbours this value comes from a task.cron key and is a String, so a malformed
     * expression is not validated here.
     */
    @Value("${task.cron.updateLocalWorkersQualifications}")
    private String updateLocalWorkersQualifications;

    @Value("${task.delay.updateRelevantWQ}")
    private long updateRelevantWQ;

    @Value("${task.delay.updateWorkerProfiles}")
    private long updateWorkerProfiles;

    @Value("${task.delay.processCreatedRun}")
    private long processCreatedRun;

    /**
     * Second cron-valued String; like the one above it is stored as text and not validated here.
     */
    @Value("${task.cron.sendCampaignReports}")
    private String sendCampaignReports;

    @Value("${task.delay.sendTaskNotifications}")
    private long sendTaskNotifications;

    @Value("${task.delay.checkUsersForNotification}")
    private long checkUsersForNotification;

    @Value("${task.delay.runForceComplete}")
    private long runForceComplete;

    @Value("${task.delay.deleteExpiredAssignments}")
    private long deleteExpiredAssignments;

    @Value("${task.delay.scheduleRunStatsUpdate}")
    private long scheduleRunStatsUpdate;

    @Value("${task.delay.reprocessWaitingForJoinRuns}")
    private long reprocessWaitingForJoinRuns;

    /**
     * The key and the field both spell reporcess as written; the key must match the configuration
     * file exactly for injection to find it.
     */
    @Value("${task.delay.reporcessReviewingHits}")
    private long reporcessReviewingHits;

    @Value("${task.delay.monitorStuckHumanStepsCase}")
    private long monitorStuckHumanStepsCase;

    /**
     * The field name drops the key's last segment, unlockUsers; search for the full key when
     * locating this setting.
     */
    @Value("${task.delay.userAutomaticUnlockTask.unlockUsers}")
    private long userAutomaticUnlockTask;

    @Value("${task.delay.assignment.cleaning}")
    private long assignmentCleaning;

    /**
     * This key has no task.delay prefix, unlike the other long fields.
     */
    @Value("${task.process.run.events}")
    private long processRunEvents;

    /**
     * Only placeholder here with a default: 600000 when the key is unset. The field name differs
     * from the key's own name, fetchAnalyticsDataDS.
     */
    @Value("${task.delay.fetchAnalyticsDataDS:600000}")
    private long aggregateAnalyticsData;

    /**
     * Third cron-valued String, read from a webharvest key rather than the task namespace.
     */
    @Value("${webharvest.machine.config.bundle.import.cron}")
    private String webharvestMachineConfigBundleImportCron;

    /**
     * Getters from here down are plain reads; their order mostly follows the fields, except the
     * last two are swapped.
     */
    public long getMarkHitAsReviewableMin() {
        return markHitAsReviewableMin;
    }

    public long getMarkHitAsReviewableMax() {
        return markHitAsReviewableMax;
    }

    public long getMarkHitAsReviewableForPausedRuns() {
        return markHitAsReviewableForPausedRuns;
    }

    public long getProcessReviewableHIT() {
        return processReviewableHIT;
    }

    public long getStartStreamingEventProcessors() {
        return startStreamingEventProcessors;
    }

    public long getProcessRefreshableHits() {
        return processRefreshableHits;
    }

    public long getProcessCreateHITs() {
        return processCreateHITs;
    }

    public long getProcessTaskRedistribution() {
        return processTaskRedistribution;
    }

    public long getReprocessRetractedWorkerHits() {
        return reprocessRetractedWorkerHits;
    }

    public long getProcessHitSorting() {
        return processHitSorting;
    }

    public long getProcessPriceRule() {
        return processPriceRule;
    }

    public long getProcessAssignments() {
        return processAssignments;
    }

    public long getProcessCreateMachineHits() {
        return processCreateMachineHits;
    }

    public long getProcessMachineRuns() {
        return processMachineRuns;
    }

    public long getProcessCompletedMachineRuns() {
        return processCompletedMachineRuns;
    }

    public long getUploadCampaignData() {
        return uploadCampaignData;
    }

    public long getUploadSnapshot() {
        return uploadSnapshot;
    }

    public long getLogCampaignStatistics() {
        return logCampaignStatistics;
    }

    public long getSyncCategories() {
        return syncCategories;
    }

    public long getSyncBalances() {
        return syncBalances;
    }

    public long getSyncCustomQualifications() {
        return syncCustomQualifications;
    }

    /**
     * Returns cron text, not a delay, so it cannot stand in where a long interval is expected.
     */
    public String getUpdateLocalWorkersQualifications() {
        return updateLocalWorkersQualifications;
    }

    public long getUpdateRelevantWQ() {
        return updateRelevantWQ;
    }

    public long getUpdateWorkerProfiles() {
        return updateWorkerProfiles;
    }

    public long getProcessCreatedRun() {
        return processCreatedRun;
    }

    /**
     * Also returns cron text rather than a numeric delay.
     */
    public String getSendCampaignReports() {
        return sendCampaignReports;
    }

    public long getSendTaskNotifications() {
        return sendTaskNotifications;
    }

    public long getCheckUsersForNotification() {
        return checkUsersForNotification;
    }

    public long getRunForceComplete() {
        return runForceComplete;
    }

    public long getDeleteExpiredAssignments() {
        return deleteExpiredAssignments;
    }

    public long getScheduleRunStatsUpdate() {
        return scheduleRunStatsUpdate;
    }

    public long getReprocessWaitingForJoinRuns() {
        return reprocessWaitingForJoinRuns;
    }

    /**
     * Keeps the key's reporcess spelling, so callers use this exact name.
     */
    public long getReporcessReviewingHits() {
        return reporcessReviewingHits;
    }

    public long getMonitorStuckHumanStepsCase() {
        return monitorStuckHumanStepsCase;
    }

    /**
     * Returns the value read from task.delay.userAutomaticUnlockTask.unlockUsers.
     */
    public long getUserAutomaticUnlockTask() {
        return userAutomaticUnlockTask;
    }

    public long getAssignmentCleaning() {
        return assignmentCleaning;
    }

    /**
     * Returns the value of task.process.run.events.
     */
    public long getProcessRunEvents() {
        return processRunEvents;
    }

    /**
     * Returns the webharvest bundle import cron as text.
     */
    public String getWebharvestMachineConfigBundleImportCron() {
        return webharvestMachineConfigBundleImportCron;
    }

    /**
     * Returns 600000 unless task.delay.fetchAnalyticsDataDS is set.
     */
    public long getAggregateAnalyticsData() {
        return aggregateAnalyticsData;
    }
}
