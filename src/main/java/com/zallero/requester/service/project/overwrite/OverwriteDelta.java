/*
 * Collects, without touching storage, every change that overwriting a campaign would make: runs to
 * delete, runs moved to new steps, single runs and drafts moved to a new campaign, and upload and
 * machine schedules repointed. The calculation service fills it through the recording methods, and
 * the application service reads it back through the getters. The getters return the live
 * collections, so callers see, and can alter, later additions.
 */
package com.zallero.requester.service.project.overwrite;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.service.project.dto.ProcessMatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OverwriteDelta {
    
    private final ProcessMatch processMatch;
    private Set<Run> deletedStepRuns = new HashSet<>();
    private Map<Run, CampaignMap> switchedStepRuns = new HashMap<>(); // map to step
    private Map<Run, Campaign> switchedSingleRuns = new HashMap<>(); // no map to step
    private Map<Run, Campaign> switchedBpDrafts = new HashMap<>();
    private Map<ScheduledUploadRequirement, Campaign> switchedSchedules = new HashMap<>();
    /**
     * Values are campaign ids rather than Campaign objects, matching how MachineCampaignSchedule
     * stores its campaign through setCampaignId.
     */
    private Map<MachineCampaignSchedule, Long> switchedMachineSchedules = new HashMap<>();

    public OverwriteDelta(ProcessMatch processMatch) {
        this.processMatch = processMatch;
    }

    public ProcessMatch getProcessMatch() {
        return processMatch;
    }

    public Set<Run> getDeletedStepRuns() {
        return deletedStepRuns;
    }

    public void deletedStepRun(Run run) {
        this.deletedStepRuns.add(run);
    }

    public Map<Run, CampaignMap> getSwitchedStepRuns() {
        return switchedStepRuns;
    }

    /**
     * Recording the same run twice keeps only the last target step; the other map-based recording
     * methods behave the same way for their keys.
     */
    public void switchedStepRun(Run run, CampaignMap campaignMap) {
        this.switchedStepRuns.put(run, campaignMap);
    }

    public Map<Run, Campaign> getSwitchedSingleRuns() {
        return switchedSingleRuns;
    }

    public void switchSingleRun(Run run, Campaign campaign) {
        this.switchedSingleRuns.put(run, campaign);
    }
    
    public void switchDraftBp(Run run, Campaign campaign) {
        this.switchedBpDrafts.put(run, campaign);
    }

    public Map<Run, Campaign> getSwitchedBpDrafts() {
        return switchedBpDrafts;
    }

    public Map<ScheduledUploadRequirement, Campaign> getSwitchedSchedules() {
        return switchedSchedules;
    }

    public void switchSchedules(Map<ScheduledUploadRequirement, Campaign> switchedSchedules) {
        this.switchedSchedules.putAll(switchedSchedules);
    }

    public Map<MachineCampaignSchedule, Long> getSwitchedMachineSchedules() {
        return switchedMachineSchedules;
    }

    public void switchMachineSchedules(Map<MachineCampaignSchedule, Long> switchedMachineSchedules) {
        this.switchedMachineSchedules.putAll(switchedMachineSchedules);
    }

    @Override
    public String toString() {
        return "OverwriteDelta [processMatch=" + processMatch + "]";
    }

    /**
     * Joins the distinct active campaign titles of the runs marked for deletion; for example,
     * three runs titled A, A and B give "A, B", in the set's iteration order.
     */
    public String getRemovedActiveStepNames() {
        return this.deletedStepRuns.stream().map(x -> x.getActiveCampaign().getTitle()).distinct().collect(Collectors.joining(", "));
    }

}
